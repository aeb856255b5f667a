/*
 * Drives the controller side of a remote session and exposes everything the UI shows as one
 * MainUiState StateFlow. Registration, pairing and folder actions run through launchAction, and
 * every call builds a new API client from the shared identity store. connectSelected runs one
 * session from start to end: it asks for consent, polls until accepted, opens the relay socket and
 * swaps ephemeral keys. It then decodes encrypted frames until a stop or a close, and its finally
 * block tears everything down. The input methods can send only while that session has published
 * its socket and crypto.
 */
package eu.renbelor.svremote

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Gap between decision polls in awaitAcceptedSession, also used before the first poll.
 */
internal const val SESSION_DECISION_POLL_MS = 2_000L

/**
 * Gap between keepalive signals sent by keepaliveLoop while a session is open.
 */
internal const val CONTROLLER_KEEPALIVE_INTERVAL_MS = 3_000L

/**
 * Upper bound on opening the relay socket once consent is accepted.
 */
private const val SESSION_SOCKET_OPEN_TIMEOUT_MS = 20_000L

/**
 * First keepalive sequence number, a range far from the input relay counter (starting at 1) and
 * the key signal (0).
 */
internal const val CONTROLLER_KEEPALIVE_SEQUENCE_BASE = 9_000_000_000_000_000L

/**
 * sendSafeKey drops any virtual key code not in this set.
 */
internal val SAFE_VIRTUAL_KEYS = setOf(8, 9, 13, 27, 32, 33, 34, 35, 36, 37, 38, 39, 40, 45, 46)

/**
 * Tells the peer that frames travel over the encrypted WebSocket relay. The reason is cut to 180
 * characters, and the sequence sits just below the stop signal's MAX_SAFE_SEQUENCE.
 */
internal fun transportFallback(reason: String) =
    JSONObject()
        .put("type", "signal")
        .put("seq", Protocol.MAX_SAFE_SEQUENCE - 1)
        .put("payload", JSONObject()
            .put("kind", "transport.fallback")
            .put("transport", "encrypted-websocket-relay")
            .put("reason", reason.take(180)))

internal fun controllerKeepalive(sequence: Long) =
    JSONObject()
        .put("type", "signal")
        .put("seq", sequence)
        .put("payload", JSONObject()
            .put("kind", "controller.keepalive"))

/**
 * Repacks RGBA bytes into Android's ARGB ints. For example, bytes R=0x10, G=0x20, B=0x30, A=0xFF
 * become 0xFF102030. A 2x2 frame needs exactly 16 bytes, or require throws
 * IllegalArgumentException.
 */
internal fun CapturedFrame.toBitmap(): Bitmap {
    require(rgba.size == width * height * 4)
    val pixels = IntArray(width * height)
    var source = 0
    // Each byte is masked with 0xff because Kotlin bytes are signed. Without the mask, a byte such
    // as 0x80 would sign-extend and overwrite the higher channels.
    pixels.indices.forEach { pixel ->
        pixels[pixel] = ((rgba[source + 3].toInt() and 0xff) shl 24) or
            ((rgba[source].toInt() and 0xff) shl 16) or
            ((rgba[source + 1].toInt() and 0xff) shl 8) or
            (rgba[source + 2].toInt() and 0xff)
        source += 4
    }
    // createBitmap copies the packed colours into a new immutable bitmap.
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val store = DeviceIdentityStore(application)
    /**
     * The first state comes from persisted identity and legal acceptance, so a returning user
     * starts registered.
     */
    private val _state = MutableStateFlow(MainUiState(deviceId = store.deviceId, hasAcceptedLegal = store.hasAcceptedCurrentLegal))
    val state: StateFlow<MainUiState> = _state.asStateFlow()
    /**
     * Tracks the running session; connectSelected refuses to start a second while this is active.
     */
    private var connectionJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * These three are set only inside a running session and cleared in its finally block.
     * sendEncryptedEvent and stopSession reach the live channel through them.
     */
    private var sessionSocket: JsonSocket? = null
    private var sessionWebRtc: WebRtcDataTransport? = null
    private var sessionCrypto: SessionCrypto? = null
    /**
     * Sequence for encrypted input relay messages, reset to 1 each time a session derives its
     * keys.
     */
    private val inputRelaySequence = AtomicLong(1)

    init {
        // Makes sure an identity exists before the background refresh loop starts reading
        // deviceId.
        store.ensureIdentity()
        viewModelScope.launch {
            while (isActive) {
                // Refreshes every ten seconds, but only when registered and while neither a
                // session nor a refresh is running. This keeps polling from overlapping a live
                // connection.
                if (store.deviceId != null && connectionJob?.isActive != true && refreshJob?.isActive != true) refresh()
                delay(10_000)
            }
        }
    }

    fun acceptLegal() {
        // Local acceptance is stored first and stays in place even if the server sync below fails.
        // That failure only sets errorMessage.
        store.acceptCurrentLegal()
        _state.value = _state.value.copy(hasAcceptedLegal = true, statusMessage = "Legal version ${LegalInfo.VERSION} accepted on this Android profile", errorMessage = null)
        if (store.deviceId != null) viewModelScope.launch { runCatching { api().acceptLegal() }.onFailure { exception ->
            _state.value = _state.value.copy(errorMessage = "Legal acceptance is saved locally but server sync failed: ${exception.message}")
        } }
    }

    fun register(displayName: String) = launchAction("Registering Android device...") {
        // The exception is caught by launchAction and shown as errorMessage, so nothing is
        // registered.
        if (!store.hasAcceptedCurrentLegal) throw IllegalArgumentException("Accept the current B2B pilot terms first")
        val deviceId = api().register(displayName)
        _state.value = _state.value.copy(deviceId = deviceId, statusMessage = "Registered as $deviceId")
        refresh()
    }

    fun refresh() {
        // Drops overlapping calls, so at most one heartbeat plus address-book fetch runs at a
        // time.
        if (refreshJob?.isActive == true) return
        val job = launchAction("Refreshing connection tree...") {
            val api = api()
            // The heartbeat is sent before the tree is fetched, so this device reports itself on
            // each refresh.
            api.heartbeat()
            val book = api.addressBook()
            _state.value = _state.value.copy(addressBook = book, statusMessage = "Connection tree updated")
        }
        refreshJob = job
        // Clears the field only if it still points at this job, so a newer refresh is never
        // forgotten.
        job.invokeOnCompletion { if (refreshJob === job) refreshJob = null }
    }

    fun createPairingCode() = launchAction("Creating one-time code...") {
        val response = api().createPairingCode()
        // getString throws if the response has no "code", and launchAction reports that as an
        // error.
        _state.value = _state.value.copy(pairingCode = response.getString("code"), statusMessage = "Pairing code is valid for five minutes")
    }

    fun claimPairing(code: String) = launchAction("Pairing device...") {
        if (!store.hasAcceptedCurrentLegal) throw IllegalArgumentException("Accept the current B2B pilot terms first")
        api().claimPairing(code)
        _state.value = _state.value.copy(statusMessage = "Device paired")
        refresh()
    }

    /**
     * Choosing another device always resets the input request, which must be asked for again per
     * device.
     */
    fun selectDevice(deviceId: String) { _state.value = _state.value.copy(selectedDeviceId = deviceId, requestRemoteInput = false) }
    fun selectGroup(groupId: String?) { _state.value = _state.value.copy(selectedDeviceId = null, selectedGroupId = groupId) }
    fun createGroup(name: String) = launchAction("Creating folder...") { api().createGroup(name, _state.value.selectedGroupId); refresh() }
    fun moveSelectedDevice(groupId: String?, alias: String?) {
        // With no device selected nothing happens and no error is shown.
        val deviceId = _state.value.selectedDeviceId ?: return
        launchAction("Updating tree placement...") { api().moveDevice(deviceId, groupId, alias); refresh() }
    }

    fun setRequestRemoteInput(enabled: Boolean) {
        // When no device is selected, platform is null and the null-safe equals returns false, so
        // the flag ends up false.
        val selected = _state.value.addressBook.devices.firstOrNull { it.publicId == _state.value.selectedDeviceId }
        _state.value = _state.value.copy(
            requestRemoteInput = enabled && selected?.platform.equals("windows", ignoreCase = true)
        )
    }

    fun connectSelected() {
        if (!store.hasAcceptedCurrentLegal) {
            _state.value = _state.value.copy(errorMessage = "Accept the current B2B pilot terms first")
            return
        }
        // Returns silently if the selected device is no longer in the address book.
        val device = _state.value.addressBook.devices.firstOrNull { it.publicId == _state.value.selectedDeviceId } ?: return
        if (!device.online || !device.controllable || connectionJob?.isActive == true) return
        // Recomputed here so that a stale flag can never ask for input on a non-Windows device.
        val includeInput = _state.value.requestRemoteInput && device.platform.equals("windows", ignoreCase = true)
        connectionJob = viewModelScope.launch {
            // Declared outside try so the finally block can end the server session and stop the
            // keepalive.
            var sessionId: String? = null
            var socket: JsonSocket? = null
            var expectedPeerKey: ByteArray? = null
            var keepaliveJob: Job? = null
            try {
                _state.value = _state.value.copy(
                    statusMessage = "Requesting visible consent on ${device.publicId}",
                    errorMessage = null,
                    remoteBitmap = null,
                    remoteMonitorCount = 1,
                    remoteMonitorIndex = 0,
                    activeSession = true,
                    inputGranted = false
                )
                val api = api()
                val session = api.requestSession(device.publicId, includeInput)
                sessionId = session.sessionId
                // The wait is bounded by the consent window plus five seconds; for example, 60 s
                // gives 65_000 ms.
                val approval = withTimeout(
                    (session.expiresInSeconds + 5L) * 1_000L
                ) { api.awaitAcceptedSession(session) }
                // Input counts as granted only if the decision lists "remote_input"; a missing
                // array gives false.
                val grantedInput = approval.optJSONArray("granted_permissions")?.let { permissions ->
                    (0 until permissions.length()).any { permissions.optString(it) == "remote_input" }
                } == true
                _state.value = _state.value.copy(
                    inputGranted = grantedInput,
                    statusMessage = if (grantedInput) {
                        "Consent accepted for screen + input — opening secure channel"
                    } else {
                        "Consent accepted for screen only — opening secure channel"
                    }
                )
                socket = withTimeout(SESSION_SOCKET_OPEN_TIMEOUT_MS) { api.openSessionSocket(approval) }
                // Published so that stopSession can send a stop message and input can be relayed.
                sessionSocket = socket
                _state.value = _state.value.copy(statusMessage = "Secure channel authenticated — waiting for target")
                socket.awaitType("peer.ready")
                val ephemeral = SessionCrypto.ephemeral()
                // Sends this side's ephemeral public key as base64url with sequence 0, only after
                // the peer signals it is ready.
                socket.send(
                    JSONObject()
                        .put("type", "signal")
                        .put("seq", 0)
                        .put("payload", JSONObject().put("kind", "key").put("public_key", Protocol.base64Url(ephemeral.publicKey)))
                )
                expectedPeerKey = socket.awaitPeerKey()
                // Session keys come from both ephemeral keys plus the session id, so they differ
                // for every session.
                val crypto = ephemeral.derive(expectedPeerKey, requireNotNull(sessionId))
                // Once this is set, sendEncryptedEvent starts encrypting and sending input.
                sessionCrypto = crypto
                inputRelaySequence.set(1)
                socket.send(transportFallback("Android compatibility profile selected encrypted relay"))
                // Reporting connectivity is best-effort; runCatching discards any failure so the
                // session goes on.
                runCatching {
                    api.reportConnectivity(
                        requireNotNull(sessionId),
                        JSONObject()
                            .put("transport", "encrypted_websocket_relay")
                            .put("route", "relay")
                            .put("local_candidate_type", JSONObject.NULL)
                            .put("remote_candidate_type", JSONObject.NULL)
                            .put("protocol", JSONObject.NULL)
                            .put("rtt_ms", JSONObject.NULL)
                    )
                }
                // Starts without a WebRTC channel, so the loop reads only the relay socket until
                // one is set.
                var activeWebRtc: WebRtcDataTransport? = null
                sessionWebRtc = activeWebRtc
                _state.value = _state.value.copy(
                    statusMessage = if (grantedInput) {
                        "ACTIVE SCREEN + INPUT — approved locally on target; E2E relay"
                    } else {
                        "ACTIVE SCREEN ONLY — E2E relay"
                    }
                )

                // Read from the relay socket alone, or from both the socket and the
                // WebRTC data channel while one is open; the flag marks WebRTC packets.
                val liveSocket = socket
                // The keepalive job is a child of the session job; the finally block cancels it.
                keepaliveJob = launch { keepaliveLoop(liveSocket) }
                while (isActive) {
                    val webRtc = activeWebRtc
                    val (fromWebRtc, packet) = if (webRtc == null) {
                        false to liveSocket.receive()
                    } else {
                        select<Pair<Boolean, JSONObject?>> {
                            liveSocket.messages.onReceiveCatching { false to it.getOrNull() }
                            webRtc.messages.onReceiveCatching { true to it.getOrNull() }
                        }
                    }
                    // A null packet from the socket ends the session. A null from WebRTC only
                    // drops that channel, tells the peer about the fallback and keeps reading the
                    // relay.
                    if (packet == null) {
                        if (!fromWebRtc) break
                        activeWebRtc?.close(); activeWebRtc = null; sessionWebRtc = null
                        liveSocket.send(transportFallback("WebRTC data channel closed"))
                        _state.value = _state.value.copy(
                            statusMessage = "ACTIVE — encrypted WebSocket relay fallback; E2E remains enabled"
                        )
                        continue
                    }
                    when {
                        packet.optString("type") == "stop" -> break
                        // A fallback notice from the peer on the relay means this side stops using
                        // its WebRTC channel too.
                        !fromWebRtc && isTransportFallback(packet) -> {
                            activeWebRtc?.close(); activeWebRtc = null; sessionWebRtc = null
                            _state.value = _state.value.copy(
                                statusMessage = "ACTIVE — encrypted WebSocket relay fallback; E2E remains enabled"
                            )
                        }
                        packet.optString("type") == "relay" &&
                            (packet.optJSONObject("payload")?.optString("kind") == "frame") -> {
                            val envelope = packet.getJSONObject("payload").getJSONObject("envelope")
                            // A decrypt failure throws out of the loop into the catch below, which
                            // ends the session with an error. Packets of any other type are
                            // ignored.
                            val frame = crypto.decrypt(envelope)
                            _state.value = _state.value.copy(
                                remoteBitmap = frame.toBitmap(),
                                remoteMonitorIndex = frame.monitorIndex,
                                remoteMonitorCount = frame.monitorCount
                            )
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown rather than shown. TimeoutCancellationException from
                // the withTimeout calls is a CancellationException too, so it also takes this
                // path, and the finally block still runs.
                throw exception
            } catch (exception: Throwable) {
                // Uses the class name when the exception has no message.
                _state.value = _state.value.copy(errorMessage = exception.message ?: exception.javaClass.simpleName)
            } finally {
                // Teardown order: end the keepalive, close both transports, then drop the crypto so
                // sendEncryptedEvent silently discards any late input. The server session is ended
                // last, best-effort, and a failure there is ignored.
                keepaliveJob?.cancel()
                sessionSocket?.close(); sessionSocket = null
                sessionWebRtc?.close(); sessionWebRtc = null; sessionCrypto = null
                sessionId?.let { runCatching { api().endSession(it) } }
                _state.value = _state.value.copy(
                    statusMessage = "Session ended",
                    remoteBitmap = null,
                    remoteMonitorIndex = 0,
                    remoteMonitorCount = 1,
                    activeSession = false,
                    inputGranted = false
                )
                // Refreshes the tree at once instead of waiting for the ten-second loop.
                refresh()
            }
        }
    }

    fun stopSession() {
        // Clearing inputGranted first blocks any input sent while the session winds down.
        _state.value = _state.value.copy(statusMessage = "Stopping session...", inputGranted = false)
        // The stop message goes out before cancellation, while the socket is still open. Its
        // maximum sequence keeps it above the fallback signal.
        sessionSocket?.send(JSONObject().put("type", "stop").put("seq", Protocol.MAX_SAFE_SEQUENCE).put("payload", JSONObject()))
        // Cancelling runs connectSelected's finally block, which closes the channel and ends the
        // server session.
        connectionJob?.cancel()
        connectionJob = null
    }

    fun sendPointerMove(normalizedX: Float, normalizedY: Float) {
        // Maps to 0..65535 after clamping; for example, 0.5 gives 32767.5, which roundToInt makes
        // 32768, and -0.2 gives 0.
        val x = (normalizedX.coerceIn(0f, 1f) * 65_535f).roundToInt()
        val y = (normalizedY.coerceIn(0f, 1f) * 65_535f).roundToInt()
        sendRemoteInput(JSONObject().put("kind", "pointer_move").put("x", x).put("y", y))
    }

    /**
     * Sends one event per edge, so a click needs a call with true and then one with false.
     */
    fun sendPrimaryButton(pressed: Boolean) {
        sendRemoteInput(
            JSONObject()
                .put("kind", "pointer_button")
                .put("button", "left")
                .put("pressed", pressed)
        )
    }

    fun sendText(value: String) {
        // NUL characters are stripped, and text that is empty afterwards is not sent.
        val clean = value.filterNot { it == '\u0000' }
        if (clean.isEmpty()) return
        // At most 64 code points, so surrogate pairs are never split.
        val bounded = clean.substring(0, clean.offsetByCodePoints(0, clean.codePointCount(0, clean.length).coerceAtMost(64)))
        sendRemoteInput(JSONObject().put("kind", "text").put("text", bounded))
    }

    fun sendSafeKey(virtualKey: Int) {
        if (virtualKey !in SAFE_VIRTUAL_KEYS) return
        // Each allowed key is sent as a press followed at once by its release.
        sendRemoteInput(JSONObject().put("kind", "key").put("virtual_key", virtualKey).put("pressed", true))
        sendRemoteInput(JSONObject().put("kind", "key").put("virtual_key", virtualKey).put("pressed", false))
    }

    /**
     * Sends a typed monitor-selection command. It does not require the remote input
     * permission.
     */
    fun selectRemoteMonitor(index: Int) {
        val current = _state.value
        // Requires a running session and an index the target reported; for example, a count of 2
        // allows only 0 and 1.
        if (!current.activeSession || index !in 0 until current.remoteMonitorCount) return
        sendEncryptedEvent(
            JSONObject().put("kind", "select_monitor").put("index", index),
            requiresInputPermission = false
        )
    }

    private fun sendRemoteInput(event: JSONObject) {
        // Every pointer, button, text and key event needs the granted remote_input permission.
        sendEncryptedEvent(event, requiresInputPermission = true)
    }

    private fun sendEncryptedEvent(event: JSONObject, requiresInputPermission: Boolean) {
        // Returns silently when input isn't granted or no session channel or crypto exists, so
        // late calls after teardown do nothing.
        if (requiresInputPermission && !_state.value.inputGranted) return
        val socket = sessionSocket ?: return
        val crypto = sessionCrypto ?: return
        runCatching {
            // If encryption throws, no sequence number is used. If the send throws, the number is
            // already consumed.
            val envelope = crypto.encryptInput(event)
            socket.send(
                JSONObject()
                    .put("type", "relay")
                    .put("seq", inputRelaySequence.getAndIncrement())
                    .put("payload", JSONObject().put("kind", "input").put("envelope", envelope))
            )
        }.onFailure { exception ->
            _state.value = _state.value.copy(errorMessage = "Encrypted session control was not sent: ${exception.message}")
        }
    }

    /**
     * Builds a new client over the shared identity store on each call.
     */
    private fun api() = SvRemoteApi(store)

    /**
     * Shows the status, clears the old error and turns any exception from the action into
     * errorMessage. The returned Job lets refresh track itself.
     */
    private fun launchAction(status: String, action: suspend () -> Unit): Job = viewModelScope.launch {
        _state.value = _state.value.copy(statusMessage = status, errorMessage = null)
        runCatching { action() }.onFailure { exception ->
            _state.value = _state.value.copy(errorMessage = exception.message ?: exception.javaClass.simpleName)
        }
    }
}
