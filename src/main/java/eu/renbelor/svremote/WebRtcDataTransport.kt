/*
 * Sets up a WebRTC data channel between two peers over a JSON signaling socket and wraps it as a
 * transport for JSON messages. Negotiation exchanges complete SDP descriptions without trickled
 * candidates: the offerer creates the channel and sends an offer, the answerer replies, and both
 * wait for the channel to open. negotiatePreferred bounds that sequence and, on any failure, tells
 * the peer to fall back and returns only a reason. The transport owns the factory, connection and
 * channel, which close releases together. The one-time native initialization flag is shared across
 * the process.
 */
package eu.renbelor.svremote

import android.content.Context
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Missing fields read as an empty string or null, so a message lacking type, payload or kind
 * yields false instead of throwing.
 */
fun isTransportFallback(message: JSONObject): Boolean = message.optString("type") == "signal" &&
    message.optJSONObject("payload")?.optString("kind") == "transport.fallback"

/** WebRTC data-channel transport for JSON protocol messages, with an encrypted WebSocket relay as fallback. */
internal class WebRtcDataTransport internal constructor(
    private val factory: PeerConnectionFactory,
    private val peerConnection: PeerConnection,
    private val dataChannel: DataChannel,
    internal val messages: ReceiveChannel<JSONObject>
) : Closeable {
    /**
     * The 1 MiB check runs before any waiting, so a 1,048,577-byte message fails at once with
     * IllegalArgumentException. After that, waiting and sending share one 10 s budget. While more
     * than 2 MiB is queued, the method polls every 20 ms, so up to about 3 MiB can be buffered
     * after this send. If the queue never drains, withTimeout throws.
     */
    suspend fun send(value: JSONObject) {
        val text = value.toString()
        // toByteArray uses UTF-8, which matches the receiver's decoding.
        val bytes = text.toByteArray()
        require(bytes.size <= MAX_MESSAGE_BYTES) { "WebRTC message exceeds the 1 MiB session limit" }
        withTimeout(SEND_TIMEOUT_MS) {
            while (dataChannel.bufferedAmount() > SEND_BUFFER_BYTES) {
                delay(20)
            }
            check(dataChannel.state() == DataChannel.State.OPEN) {
                "WebRTC data channel is not open"
            }
            // The false flag sends the bytes as a text frame, which the receive observer parses;
            // binary frames it discards.
            check(dataChannel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) {
                "WebRTC data-channel send failed"
            }
        }
    }

    /**
     * Each release is wrapped separately, so one failing step does not skip the rest. The order is
     * channel, then connection, then factory, and every error is swallowed.
     */
    override fun close() {
        runCatching { dataChannel.close() }
        runCatching { dataChannel.dispose() }
        runCatching { peerConnection.close() }
        runCatching { peerConnection.dispose() }
        runCatching { factory.dispose() }
    }

    companion object {
        /**
         * On success, returns the transport with a null reason. On failure, sends a
         * transport.fallback signal with seq 2 and returns a null transport with a sanitized
         * reason. Any Throwable is caught, including the 35 s timeout. negotiate has already
         * released its native objects before rethrowing, so only the reason remains.
         */
        suspend fun negotiatePreferred(
            context: Context,
            signaling: JsonSocket,
            credential: TurnCredential,
            role: WebRtcRole
        ): PreferredAndroidTransport =
            try {
                PreferredAndroidTransport(
                    withTimeout(NEGOTIATION_TIMEOUT_MS) {
                        negotiate(context, signaling, credential, role)
                    },
                    null
                )
            } catch (caught: Throwable) {
                val reason = sanitizeReason(caught)
                signaling.send(
                    JSONObject()
                        .put("type", "signal")
                        .put("seq", 2)
                        .put(
                            "payload",
                            JSONObject()
                                .put("kind", "transport.fallback")
                                .put("transport", "encrypted-websocket-relay")
                                .put("reason", reason)
                        )
                )
                PreferredAndroidTransport(null, reason)
            }

        /**
         * Maps an exception message to a fixed phrase, so raw native or parser text never reaches
         * the peer; the first matching case wins. For example, "Peer stopped during WebRTC
         * negotiation" contains "stopped", and the coroutine timeout's "Timed out waiting for
         * 35000 ms" matches "timed out". A null message becomes empty and falls through to the
         * local-failure phrase.
         */
        private fun sanitizeReason(caught: Throwable): String {
            val message = caught.message.orEmpty()
            return when {
                message.contains("Peer selected encrypted WebSocket fallback") ->
                    "peer selected encrypted WebSocket fallback"
                message.contains("stopped", ignoreCase = true) ->
                    "peer stopped during transport negotiation"
                message.contains("timed out", ignoreCase = true) ->
                    "WebRTC negotiation timed out"
                else -> "WebRTC negotiation failed locally"
            }
        }

        /**
         * Runs negotiation on the default dispatcher, but native initialization and factory
         * creation on the main dispatcher. Each call creates its own factory, which belongs to the
         * returned transport. On any failure or cancellation, the catch block closes the message
         * channel, releases the connection and factory, and rethrows.
         */
        internal suspend fun negotiate(
            context: Context,
            signaling: JsonSocket,
            credential: TurnCredential,
            role: WebRtcRole
        ): WebRtcDataTransport = withContext(Dispatchers.Default) {
            withContext(Dispatchers.Main) { initialize(context) }
            val factory = withContext(Dispatchers.Main) { PeerConnectionFactory.builder().createPeerConnectionFactory() }
            val gatheringComplete = CompletableDeferred<Unit>()
            // Unlimited capacity means trySend from the native message callback never fails for
            // lack of room while nobody is receiving.
            val incomingMessages = Channel<JSONObject>(Channel.UNLIMITED)
            val dataChannelReady = CompletableDeferred<DataChannel>()
            var peer: PeerConnection? = null
            try {
                peer = factory.createPeerConnection(
                    PeerConnection.RTCConfiguration(buildIceServers(credential)),
                    object : PeerConnection.Observer {
                        override fun onIceCandidate(candidate: IceCandidate) = Unit

                        // Only the answerer relies on this callback; the first channel announced
                        // by the remote side completes the deferred.
                        override fun onDataChannel(channel: DataChannel) {
                            dataChannelReady.complete(channel)
                        }

                        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                            if (state == PeerConnection.IceGatheringState.COMPLETE) gatheringComplete.complete(Unit)
                        }

                        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
                        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
                        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                        override fun onAddStream(stream: MediaStream) = Unit
                        override fun onRemoveStream(stream: MediaStream) = Unit
                        override fun onRenegotiationNeeded() = Unit
                        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
                    }
                ) ?: error("Android WebRTC PeerConnection creation failed")

                // The ordered "sv-remote" channel is created before the offer, so the offer
                // includes a data channel, which the answerer then receives through onDataChannel.
                val localChannel = if (role == WebRtcRole.OFFERER) {
                    peer.createDataChannel("sv-remote", DataChannel.Init().apply { ordered = true })
                } else {
                    null
                }
                // Candidates are not trickled, so the description is sent once gathering is done or has timed out.
                if (role == WebRtcRole.OFFERER) {
                    val offer = peer.createDescription(true)
                    peer.setLocalDescription(offer)
                    // A null result after 10 s is accepted, and negotiation proceeds with the
                    // candidates gathered so far.
                    withTimeoutOrNull(GATHER_TIMEOUT_MS) { gatheringComplete.await() }
                    // localDescription, read after gathering, carries the gathered candidates; the
                    // created offer is used only if it is null.
                    sendDescription(signaling, "webrtc.offer", peer.localDescription ?: offer)
                    peer.setRemoteDescription(awaitDescription(signaling, "webrtc.answer"))
                } else {
                    // The remote offer is set before createAnswer, because an answer is generated
                    // against the current remote description.
                    peer.setRemoteDescription(awaitDescription(signaling, "webrtc.offer"))
                    val answer = peer.createDescription(false)
                    peer.setLocalDescription(answer)
                    withTimeoutOrNull(GATHER_TIMEOUT_MS) { gatheringComplete.await() }
                    sendDescription(signaling, "webrtc.answer", peer.localDescription ?: answer)
                }

                // The 20 s budget covers both waiting for the answerer's channel and polling every
                // 20 ms until the channel is OPEN.
                val channel = withTimeout(OPEN_TIMEOUT_MS) {
                    val opened = localChannel ?: dataChannelReady.await()
                    // The observer is registered before the channel opens, so messages that arrive
                    // right after opening already reach incomingMessages.
                    opened.registerObserver(object : DataChannel.Observer {
                        override fun onBufferedAmountChange(previousAmount: Long) = Unit
                        override fun onStateChange() = Unit
                        override fun onMessage(buffer: DataChannel.Buffer) {
                            if (buffer.binary) return
                            val bytes = ByteArray(buffer.data.remaining())
                            buffer.data.get(bytes)
                            // Oversized or malformed messages are dropped instead of throwing into the native callback.
                            if (bytes.size > MAX_MESSAGE_BYTES) return
                            runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }
                                .onSuccess { incomingMessages.trySend(it) }
                        }
                    })
                    while (opened.state() != DataChannel.State.OPEN) {
                        delay(20)
                    }
                    opened
                }
                WebRtcDataTransport(factory, peer, channel, incomingMessages)
            } catch (caught: Throwable) {
                // Catching Throwable also covers cancellation, such as negotiatePreferred's
                // timeout, so native objects are released whichever step failed.
                incomingMessages.close()
                runCatching { peer?.close() }
                runCatching { peer?.dispose() }
                runCatching { factory.dispose() }
                throw caught
            }
        }

        /**
         * Runs the process-wide native initialization until it succeeds once. compareAndSet lets a
         * single caller in, and a failure resets the flag and rethrows, so a later call retries.
         * negotiate calls this on the main dispatcher, so calls from there do not overlap.
         */
        internal fun initialize(context: Context) {
            if (initialized.compareAndSet(false, true)) {
                runCatching {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(context).setEnableInternalTracer(false).createInitializationOptions()
                    )
                }.onFailure {
                    initialized.set(false)
                    throw it
                }
            }
        }

        /**
         * Splits the URLs by scheme into at most two ICE servers. stun: and stuns: URLs get no
         * credentials; turn: and turns: URLs get the username and credential. Other schemes are
         * dropped, so one stun: URL, one turns: URL and one of another scheme give two servers. If
         * nothing remains, require throws IllegalArgumentException.
         */
        internal fun buildIceServers(credential: TurnCredential): List<PeerConnection.IceServer> {
            val result = mutableListOf<PeerConnection.IceServer>()
            val stun = credential.urls.filter { it.startsWith("stun:") || it.startsWith("stuns:") }
            val turn = credential.urls.filter { it.startsWith("turn:") || it.startsWith("turns:") }
            if (stun.isNotEmpty()) result += PeerConnection.IceServer.builder(stun).createIceServer()
            if (turn.isNotEmpty()) {
                result += PeerConnection.IceServer.builder(turn)
                    .setUsername(credential.username)
                    .setPassword(credential.credential)
                    .createIceServer()
            }
            require(result.isNotEmpty()) { "Control plane returned no ICE servers" }
            return result
        }

        /**
         * Turns the callback API into a suspend call. offer selects createOffer, otherwise
         * createAnswer, both with empty constraints. A native failure resumes the caller with
         * IllegalStateException carrying the error text.
         */
        internal suspend fun PeerConnection.createDescription(offer: Boolean) = CompletableDeferred<SessionDescription>().let { deferred ->
            val observer = descriptionObserver(onCreate = deferred)
            if (offer) createOffer(observer, MediaConstraints()) else createAnswer(observer, MediaConstraints())
            deferred.await()
        }

        /**
         * Calls the member overload that takes an observer, and suspends until setting succeeds or
         * fails.
         */
        internal suspend fun PeerConnection.setLocalDescription(value: SessionDescription) {
            val done = CompletableDeferred<Unit>()
            setLocalDescription(descriptionObserver(onSet = done), value)
            done.await()
        }

        /**
         * Works like the local case; a rejected remote description surfaces here as
         * IllegalStateException.
         */
        internal suspend fun PeerConnection.setRemoteDescription(value: SessionDescription) {
            val done = CompletableDeferred<Unit>()
            setRemoteDescription(descriptionObserver(onSet = done), value)
            done.await()
        }

        /**
         * One observer type serves both create and set calls. Whichever deferred was not supplied
         * stays null, so its callbacks do nothing.
         */
        private fun descriptionObserver(
            onCreate: CompletableDeferred<SessionDescription>? = null,
            onSet: CompletableDeferred<Unit>? = null
        ) = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                onCreate?.complete(description)
            }

            override fun onSetSuccess() {
                onSet?.complete(Unit)
            }

            override fun onCreateFailure(error: String) {
                onCreate?.completeExceptionally(IllegalStateException(error))
            }

            override fun onSetFailure(error: String) {
                onSet?.completeExceptionally(IllegalStateException(error))
            }
        }

        /**
         * Descriptions go out with seq 1, and the fallback notice uses seq 2. The type is written
         * in canonical lowercase form, such as offer or answer, which awaitDescription parses back
         * with fromCanonicalForm.
         */
        internal fun sendDescription(signaling: JsonSocket, kind: String, description: SessionDescription) {
            signaling.send(
                JSONObject()
                    .put("type", "signal")
                    .put("seq", 1)
                    .put(
                        "payload",
                        JSONObject().put("kind", kind).put(
                            "description",
                            JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description)
                        )
                    )
            )
        }

        /**
         * Reads signaling messages until one carries the expected kind, discarding everything
         * else. For example, an answerer waiting for webrtc.offer skips signals of other kinds and
         * messages of other types. A stop message or a fallback signal ends the wait with an
         * exception whose text sanitizeReason recognizes. A matching signal that lacks
         * description, type or sdp throws JSONException.
         */
        internal suspend fun awaitDescription(signaling: JsonSocket, expectedKind: String): SessionDescription {
            while (true) {
                val message = signaling.receive()
                when (message.optString("type")) {
                    "stop" -> error("Peer stopped during WebRTC negotiation")
                    "signal" -> {
                        // A signal without an object payload is skipped rather than treated as an
                        // error.
                        val payload = message.optJSONObject("payload") ?: continue
                        when (payload.optString("kind")) {
                            "transport.fallback" -> error("Peer selected encrypted WebSocket fallback")
                            expectedKind -> {
                                val description = payload.getJSONObject("description")
                                return SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(description.getString("type")),
                                    description.getString("sdp")
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Lives in the companion object, so every negotiation in the process shares it.
         */
        private val initialized = AtomicBoolean(false)
        /**
         * Applies in both directions: send rejects larger payloads, and the receive observer drops
         * them.
         */
        private const val MAX_MESSAGE_BYTES = 1024 * 1024
        /**
         * send waits while more than this many bytes are still queued on the channel.
         */
        private const val SEND_BUFFER_BYTES = 2L * 1024 * 1024
        /**
         * Outer limit used by negotiatePreferred. It covers the signaling waits plus the 10 s
         * gather limit and 20 s open limit inside negotiate.
         */
        private const val NEGOTIATION_TIMEOUT_MS = 35_000L
        private const val GATHER_TIMEOUT_MS = 10_000L
        private const val OPEN_TIMEOUT_MS = 20_000L
        private const val SEND_TIMEOUT_MS = 10_000L
    }
}
