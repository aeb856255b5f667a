/*
 * Stand-in for a Windows target device (the agent that shares its screen), which can't be had
 * here. It registers with an identity of its own, pairs, stays present, accepts session requests,
 * answers the controller's key, sends encrypted frames of a small picture for each of two monitors
 * and keeps (and prints) the input events it decrypts.
 */
package eu.renbelor.svremote.stubs

import eu.renbelor.svremote.DeviceIdentityStore
import eu.renbelor.svremote.EphemeralSession
import eu.renbelor.svremote.LegalInfo
import eu.renbelor.svremote.Protocol
import eu.renbelor.svremote.SessionCrypto
import eu.renbelor.svremote.parseControlPlaneJson
import com.github.luben.zstd.Zstd
import java.io.Closeable
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers a new device with a signed payload, then opens a presence socket that authenticates on
 * open, which works only because deviceId is already set by then. A daemon thread keeps polling
 * the pending sessions, pausing 100 ms between polls, and accepts each one, always granting
 * screen_view and adding remote_input only when it was requested and allowInput is set. When the
 * controller's key arrives on a session socket, TargetSession replies with its own X25519 key,
 * derives the frame cipher and a separate HKDF input key, and sends a frame. Each decrypted input
 * is added to events, and select_monitor clamps the index and sends a new frame.
 */
class WindowsTargetStandIn(
    private val controlPlaneUrl: String,
    private val allowInput: Boolean = true,
    displayName: String = "Windows test target",
) : Closeable {
    private val client = OkHttpClient()
    private val identity = DeviceIdentityStore.DeviceIdentity(Ed25519PrivateKeyParameters(SecureRandom()))
    @Volatile private var closed = false
    private var presence: WebSocket? = null
    private val sessions = CopyOnWriteArrayList<WebSocket>()

    /** Every input event decrypted so far, in order. */
    val events = CopyOnWriteArrayList<JSONObject>()
    @Volatile var monitorIndex = 0
        private set
    val deviceId: String

    init {
        val timestamp = Protocol.unixTimestamp()
        val nonce = Protocol.randomNonce()
        val payload = JSONObject().put("public_key", Protocol.base64Url(identity.publicKey))
            .put("display_name", displayName).put("platform", "windows").put("legal_version", LegalInfo.VERSION)
            .put("timestamp", timestamp).put("nonce", nonce)
        payload.put("signature", Protocol.base64Url(identity.sign(Protocol.registrationSigningBytes(timestamp, nonce, payload))))
        deviceId = execute(Request.Builder().url("$controlPlaneUrl/v1/devices/register").post(json(payload)).build()).getString("device_id")
        presence = openPresence()
        thread(isDaemon = true, name = "windows-target-sessions") {
            while (!closed) {
                runCatching { call("GET", "/v1/sessions/pending").getJSONArray("sessions").let { pending -> (0 until pending.length()).forEach { accept(pending.getJSONObject(it)) } } }
                Thread.sleep(100)
            }
        }
    }

    fun createPairingCode(): String = call("POST", "/v1/pairing-codes").getString("code")

    fun claimPairing(code: String) {
        call("POST", "/v1/pairings/claim", JSONObject().put("code", code))
    }

    fun addressBook(): JSONObject = call("GET", "/v1/address-book")

    override fun close() {
        closed = true
        sessions.forEach { it.close(1000, "target closed") }
        presence?.close(1000, "target closed")
    }

    private fun accept(pending: JSONObject) {
        val requested = pending.getJSONArray("requested_permissions")
        val granted = JSONArray().put("screen_view")
        if (allowInput && (0 until requested.length()).any { requested.getString(it) == "remote_input" }) granted.put("remote_input")
        val sessionId = pending.getString("session_id")
        val accepted = call("POST", "/v1/sessions/$sessionId/accept", JSONObject().put("granted_permissions", granted))
        val request = Request.Builder().url(webSocketUrl("/v1/ws/session")).header("Authorization", "Bearer ${accepted.getString("ticket")}").build()
        sessions += client.newWebSocket(request, TargetSession(sessionId))
    }

    private fun openPresence(): WebSocket = client.newWebSocket(Request.Builder().url(webSocketUrl("/v1/ws/presence")).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val timestamp = Protocol.unixTimestamp()
            val nonce = Protocol.randomNonce()
            val signature = identity.sign(Protocol.requestSigningBytes("GET", "/v1/ws/presence", timestamp, nonce, JSONObject.NULL))
            webSocket.send(JSONObject().put("type", "authenticate").put("device_id", deviceId).put("timestamp", timestamp)
                .put("nonce", nonce).put("signature", Protocol.base64Url(signature)).toString())
        }
    })

    /** One session: the key answer, frames for the selected monitor, and the input it decrypts. */
    private inner class TargetSession(private val sessionId: String) : WebSocketListener() {
        private var crypto: SessionCrypto? = null
        private var inputKey: ByteArray? = null
        private val sequence = AtomicLong(1)

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val payload = message.optJSONObject("payload") ?: JSONObject()
            when {
                message.optString("type") == "stop" -> webSocket.close(1000, "stopped")
                message.optString("type") == "signal" && payload.optString("kind") == "key" -> {
                    val controllerKey = Protocol.decodeBase64Url(payload.getString("public_key"))
                    val ephemeral = X25519PrivateKeyParameters(SecureRandom())
                    webSocket.send(JSONObject().put("type", "signal").put("seq", 0).put("payload", JSONObject().put("kind", "key")
                        .put("public_key", Protocol.base64Url(ephemeral.generatePublicKey().encoded))).toString())
                    crypto = EphemeralSession(ephemeral).derive(controllerKey, sessionId)
                    val shared = ByteArray(32).also { ephemeral.generateSecret(X25519PublicKeyParameters(controllerKey, 0), it, 0) }
                    inputKey = HKDFBytesGenerator(SHA256Digest()).run {
                        init(HKDFParameters(shared, Protocol.uuidBytes(sessionId), "sv_remote/input/v1".toByteArray()))
                        ByteArray(32).also { generateBytes(it, 0, it.size) }
                    }
                    sendFrame(webSocket)
                }
                message.optString("type") == "relay" && payload.optString("kind") == "input" -> {
                    val event = decryptInput(payload.getJSONObject("envelope"))
                    events += event
                    println("Windows target stand-in received input: $event")
                    if (event.getString("kind") == "select_monitor") {
                        monitorIndex = event.getInt("index").coerceIn(0, MONITORS.size - 1)
                        sendFrame(webSocket)
                    }
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sessions -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sessions -= webSocket
        }

        private fun sendFrame(webSocket: WebSocket) {
            val (width, height, color) = MONITORS[monitorIndex]
            val rgba = ByteArray(width * height * 4) { color[it % 4] }
            val envelope = requireNotNull(crypto).encrypt(width, height, Zstd.compress(rgba), monitorIndex, MONITORS.size)
            webSocket.send(JSONObject().put("type", "relay").put("seq", sequence.getAndIncrement())
                .put("payload", JSONObject().put("kind", "frame").put("envelope", envelope)).toString())
        }

        private fun decryptInput(envelope: JSONObject): JSONObject {
            val header = envelope.getJSONObject("header")
            val aad = "sv_remote/input/v1|${header.getString("session_id")}|${header.getLong("sequence")}|${header.getString("kind")}".toByteArray()
            val ciphertext = Protocol.decodeBase64Url(envelope.getString("ciphertext"))
            val cipher = ChaCha20Poly1305()
            cipher.init(false, AEADParameters(KeyParameter(requireNotNull(inputKey)), 128, Protocol.decodeBase64Url(envelope.getString("nonce")), aad))
            val plain = ByteArray(cipher.getOutputSize(ciphertext.size))
            val length = cipher.processBytes(ciphertext, 0, ciphertext.size, plain, 0)
            return JSONObject(String(plain, 0, length + cipher.doFinal(plain, length)))
        }
    }

    private fun call(method: String, path: String, body: Any? = JSONObject.NULL): JSONObject {
        val timestamp = Protocol.unixTimestamp()
        val nonce = Protocol.randomNonce()
        val signature = identity.sign(Protocol.requestSigningBytes(method, path, timestamp, nonce, body))
        val builder = Request.Builder().url("$controlPlaneUrl$path").header("x-sv-device-id", deviceId)
            .header("x-sv-timestamp", timestamp.toString()).header("x-sv-nonce", nonce).header("x-sv-signature", Protocol.base64Url(signature))
        if (method == "GET") builder.get() else builder.method(method, json(body))
        return execute(builder.build())
    }

    private fun execute(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        parseControlPlaneJson(response.isSuccessful, response.code, response.body?.string().orEmpty())
    }

    private fun json(body: Any?) = Protocol.canonicalJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())

    private fun webSocketUrl(path: String) = controlPlaneUrl.replaceFirst("http://", "ws://") + path

    private companion object {
        /** Two monitors of different sizes and colours, RGBA. */
        val MONITORS = listOf(
            Triple(32, 18, byteArrayOf(0x20, 0x60, 0xC0.toByte(), 0xFF.toByte())),
            Triple(24, 24, byteArrayOf(0xC0.toByte(), 0x40, 0x20, 0xFF.toByte())),
        )
    }
}
