/*
 * Encrypts and authenticates screen frames and input events for one remote session with
 * ChaCha20-Poly1305, using a frame key and a separate input key. Every message is a JSON envelope
 * holding a readable header, a 12-byte nonce and base64url ciphertext. The header fields are
 * rebuilt into the AAD, so changing any of them makes decryption fail. Each nonce is a random
 * 4-byte prefix for this instance followed by a counter for that direction, which starts at zero.
 * decrypt accepts only frames whose sequence rises strictly, and turns rgba8, zstd-compressed
 * rgba8 or JPEG payloads into RGBA bytes of width times height times 4.
 */
package eu.renbelor.svremote

import android.graphics.BitmapFactory
import com.github.luben.zstd.Zstd
import java.nio.ByteBuffer
import java.security.SecureRandom
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.json.JSONObject

internal class SessionCrypto(private val frameKey: ByteArray, private val inputKey: ByteArray, private val sessionId: String) {
    private var nextFrameSequence = 0L
    private var nextInputSequence = 0L
    /**
     * Starts at -1 so the first accepted frame may carry sequence 0; it moves forward only after a
     * frame authenticates.
     */
    private var lastFrameSequence = -1L
    /**
     * Random for each instance, and forms the first four bytes of every frame nonce.
     */
    private val frameNoncePrefix = ByteArray(4)
    private val inputNoncePrefix = ByteArray(4)
    init {
        SecureRandom().nextBytes(frameNoncePrefix)
        SecureRandom().nextBytes(inputNoncePrefix)
    }

    fun encrypt(width: Int, height: Int, plaintext: ByteArray, monitorIndex: Int = 0, monitorCount: Int = 1, pixelFormat: String = "rgba8", compressed: Boolean = true): JSONObject {
        // For example, monitorCount 2 allows monitorIndex 0 or 1; a count of 0 or above 32 is
        // rejected.
        require(monitorCount in 1..32 && monitorIndex in 0 until monitorCount) { "invalid monitor selection" }
        require(pixelFormat == "rgba8" || pixelFormat == "jpeg") { "unsupported frame pixel format" }
        // JPEG payloads must have compressed set to false; only rgba8 may be zstd-compressed.
        require(pixelFormat == "rgba8" || !compressed) { "JPEG frame must not be marked as compressed RGBA" }
        val sequence = nextFrameSequence++
        // 12-byte nonce: 4-byte random prefix followed by the 8-byte sequence number
        val nonce = ByteBuffer.allocate(12).put(frameNoncePrefix).putLong(sequence).array()
        val header = JSONObject().put("session_id", sessionId).put("sequence", sequence).put("width", width).put("height", height).put("monitor_index", monitorIndex).put("monitor_count", monitorCount).put("pixel_format", pixelFormat).put("compressed", compressed)
        val ciphertext = crypt(frameKey, true, nonce, frameAad(header), plaintext)
        return JSONObject().put("header", header).put("nonce", Protocol.base64Url(nonce)).put("ciphertext", Protocol.base64Url(ciphertext))
    }

    fun decrypt(envelope: JSONObject): CapturedFrame {
        val header = envelope.getJSONObject("header")
        require(header.getString("session_id") == sessionId) { "frame belongs to another session" }
        val sequence = header.getLong("sequence")
        val nonce = Protocol.decodeBase64Url(envelope.getString("nonce"))
        // ByteBuffer reads big-endian, which matches how encrypt wrote the sequence into bytes 4
        // to 11 of the nonce.
        require(nonce.size == 12 && ByteBuffer.wrap(nonce, 4, 8).getLong() == sequence) { "frame nonce does not match its sequence" }
        // Checked before decrypting. lastFrameSequence is set only after crypt returns, because a
        // failed tag check throws, so a forged frame cannot move the window.
        require(sequence > lastFrameSequence) { "frame is replayed or out of order" }
        val aad = frameAad(header)
        val payload = crypt(frameKey, false, nonce, aad, Protocol.decodeBase64Url(envelope.getString("ciphertext")))
        lastFrameSequence = sequence
        val width = header.getInt("width")
        val height = header.getInt("height")
        val monitorIndex = header.getInt("monitor_index")
        val monitorCount = header.getInt("monitor_count")
        // Checked again because this header came from the peer, even though the AAD has
        // authenticated it.
        require(monitorCount in 1..32 && monitorIndex in 0 until monitorCount) { "invalid encrypted monitor metadata" }
        val pixelFormat = header.getString("pixel_format")
        val compressed = header.getBoolean("compressed")
        val frame = when {
            // The expected size is the full RGBA buffer; for example, 1920 by 1080 gives 8,294,400
            // bytes.
            pixelFormat == "rgba8" && compressed -> Zstd.decompress(payload, width * height * 4)
            pixelFormat == "rgba8" && !compressed -> payload
            pixelFormat == "jpeg" && !compressed -> jpegToRgba(payload, width, height)
            else -> error("unsupported authenticated frame encoding")
        }
        // This check also covers uncompressed rgba8, whose length is otherwise not checked.
        require(frame.size == width * height * 4) { "decoded frame has invalid length" }
        return CapturedFrame(width, height, frame, monitorIndex, monitorCount)
    }

    /**
     * Serialises calls on one instance, so concurrent callers never share an input sequence
     * number.
     */
    @Synchronized
    fun encryptInput(event: JSONObject): JSONObject {
        val kind = event.getString("kind")
        require(kind in INPUT_KINDS) { "unsupported remote input kind" }
        when (kind) {
            "text" -> {
                val text = event.getString("text")
                // Counts code points, not UTF-16 units: an emoji outside the Basic Multilingual
                // Plane has length 2 but counts as 1. NUL characters are refused.
                require(text.isNotEmpty() && text.codePointCount(0, text.length) <= 64 && text.none { it == '\u0000' }) { "remote input text must contain 1 to 64 characters" }
            }
            "select_monitor" -> {
                val index = event.getInt("index")
                require(index in 0 until 32) { "monitor index must be between 0 and 31" }
            }
        }
        val sequence = nextInputSequence++
        val nonce = ByteBuffer.allocate(12).put(inputNoncePrefix).putLong(sequence).array()
        val header = JSONObject().put("session_id", sessionId).put("sequence", sequence).put("kind", kind)
        // The whole event JSON is encrypted; only the session, sequence and kind stay readable in
        // the header.
        val ciphertext = crypt(inputKey, true, nonce, inputAad(header), event.toString().toByteArray())
        return JSONObject().put("header", header).put("nonce", Protocol.base64Url(nonce)).put("ciphertext", Protocol.base64Url(ciphertext))
    }

    /**
     * Fields are joined with '|' in a fixed order. Both encrypt and decrypt build this string from
     * the header, so sender and receiver must agree on this exact layout.
     */
    private fun frameAad(header: JSONObject): ByteArray = "sv_remote/frame/v2|${header.getString("session_id")}|${header.getLong("sequence")}|${header.getInt("width")}|${header.getInt("height")}|${header.getInt("monitor_index")}|${header.getInt("monitor_count")}|${header.getString("pixel_format")}|${header.getBoolean("compressed")}".toByteArray()
    private fun inputAad(header: JSONObject): ByteArray = "sv_remote/input/v1|${header.getString("session_id")}|${header.getLong("sequence")}|${header.getString("kind")}".toByteArray()
    /**
     * Uses a 128-bit Poly1305 tag. On encryption the output includes the tag; on decryption
     * doFinal verifies the tag and throws on a mismatch. copyOf trims the buffer to the bytes
     * actually written.
     */
    private fun crypt(key: ByteArray, encrypt: Boolean, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val output = ByteArray(cipher.getOutputSize(input.size))
        val length = cipher.processBytes(input, 0, input.size, output, 0)
        return output.copyOf(length + cipher.doFinal(output, length))
    }

    // Decodes the JPEG and converts its ARGB pixels to RGBA bytes
    private fun jpegToRgba(payload: ByteArray, expectedWidth: Int, expectedHeight: Int): ByteArray {
        val image = BitmapFactory.decodeByteArray(payload, 0, payload.size) ?: throw IllegalArgumentException("invalid encrypted JPEG frame")
        require(image.width == expectedWidth && image.height == expectedHeight) { "JPEG dimensions do not match the authenticated frame header" }
        val argb = IntArray(expectedWidth * expectedHeight)
        image.getPixels(argb, 0, expectedWidth, 0, 0, expectedWidth, expectedHeight)
        image.recycle()
        val rgba = ByteArray(argb.size * 4)
        var out = 0
        for (pixel in argb) {
            // Reorders each ARGB int into R, G, B, A bytes; for example, 0x80FF0000 becomes FF 00
            // 00 80.
            rgba[out++] = (pixel shr 16).toByte()
            rgba[out++] = (pixel shr 8).toByte()
            rgba[out++] = pixel.toByte()
            rgba[out++] = (pixel shr 24).toByte()
        }
        java.util.Arrays.fill(argb, 0)
        return rgba
    }

    companion object {
        private val INPUT_KINDS = setOf("pointer_move", "pointer_button", "wheel", "key", "text", "select_monitor")
        fun ephemeral(): EphemeralSession {
            // A new X25519 private key drawn from SecureRandom, wrapped in EphemeralSession.
            return EphemeralSession(X25519PrivateKeyParameters(SecureRandom()))
        }
    }
}
