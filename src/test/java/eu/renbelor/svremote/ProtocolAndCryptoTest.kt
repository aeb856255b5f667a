/*
 * Checks Protocol's canonical JSON and signing strings, and the SessionCrypto pair that two
 * EphemeralSession X25519 keys derive. pair returns both ends of one session, so frames the target
 * side encrypts can be decrypted by the controller side. Each frame case alters one thing to show
 * which check rejects it. Input events are checked for limits and sequence numbers, and
 * TurnCredential for required fields and URL schemes.
 */
package eu.renbelor.svremote

import com.github.luben.zstd.Zstd
import java.util.UUID
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolAndCryptoTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own session id.
     */
    private val sessionId = UUID.randomUUID().toString()

    /** Both sides of one key exchange: (controller, target). */
    private fun pair(id: String = sessionId): Pair<SessionCrypto, SessionCrypto> {
        val controller = EphemeralSession(X25519PrivateKeyParameters(SecureRandom()))
        val target = EphemeralSession(X25519PrivateKeyParameters(SecureRandom()))
        // Both ends derive with the same id, and the frames they exchange carry that id.
        return controller.derive(target.publicKey, id) to target.derive(controller.publicKey, id)
    }

    @Test
    fun canonicalJsonAndSigningBytesAreStable() {
        val value = JSONObject().put("b", JSONArray().put(1).put(JSONObject.NULL).put(true)).put("a", JSONObject().put("y", "q\"").put("x", 2.5))
        // Keys are sorted at every depth, there are no spaces, and quotes are escaped. A bare null
        // becomes the text null, and a value that is not JSON throws.
        assertEquals("""{"a":{"x":2.5,"y":"q\""},"b":[1,null,true]}""", Protocol.canonicalJson(value))
        assertEquals("null", Protocol.canonicalJson(null))
        assertThrows(IllegalStateException::class.java) { Protocol.canonicalJson(Any()) }

        val bodyHash = Protocol.sha256Hex("null".toByteArray())
        // The method is uppercased, and a JSON null body is hashed as the four bytes of null. The
        // lines are the tag, method, path, timestamp 42, nonce and body hash.
        assertEquals(
            "SV-REMOTE/1\nGET\n/v1/address-book\n42\nn1\n$bodyHash",
            String(Protocol.requestSigningBytes("get", "/v1/address-book", 42, "n1", JSONObject.NULL))
        )
        // Registration signing has no method or path line, only the timestamp, nonce and body
        // hash.
        assertEquals(
            "SV-REMOTE-REG/1\n42\nn1\n" + Protocol.sha256Hex("""{"a":1}""".toByteArray()),
            String(Protocol.registrationSigningBytes(42, "n1", JSONObject().put("a", 1)))
        )
        assertEquals(22, Protocol.randomNonce().length)
    }

    @Test
    fun framesDecryptOnlyWhenUntouchedAndForThisSession() {
        val (controller, target) = pair()
        // 4 by 3 pixels at four bytes each is 48 bytes, the length a decoded frame must have.
        val rgba = ByteArray(4 * 3 * 4) { it.toByte() }
        // Monitor 1 of 2 passes through the header unchanged. The second decrypt shows
        // uncompressed bytes are accepted too.
        val frame = controller.decrypt(target.encrypt(4, 3, Zstd.compress(rgba), 1, 2))
        assertArrayEquals(rgba, frame.rgba)
        assertEquals(1, frame.monitorIndex)
        assertEquals(2, frame.monitorCount)
        assertArrayEquals(rgba, controller.decrypt(target.encrypt(4, 3, rgba, compressed = false)).rgba)

        val changedHeader = target.encrypt(4, 3, rgba, compressed = false).apply { getJSONObject("header").put("width", 3) }
        // Changing the header width, or one ciphertext byte, after encryption makes decrypt throw.
        assertThrows(Exception::class.java) { controller.decrypt(changedHeader) }
        val changedCiphertext = target.encrypt(4, 3, rgba, compressed = false).apply {
            val bytes = Protocol.decodeBase64Url(getString("ciphertext")).also { it[0] = (it[0] + 1).toByte() }
            put("ciphertext", Protocol.base64Url(bytes))
        }
        assertThrows(Exception::class.java) { controller.decrypt(changedCiphertext) }
        val otherSession = pair(UUID.randomUUID().toString()).second.encrypt(4, 3, rgba, compressed = false)
        // A frame from a session with a different id is refused by the id check with its own
        // message.
        assertEquals("frame belongs to another session", assertThrows(IllegalArgumentException::class.java) { controller.decrypt(otherSession) }.message)
        val wrongSequence = target.encrypt(4, 3, rgba, compressed = false).apply { getJSONObject("header").put("sequence", 99) }
        // The header sequence must match the sequence carried in the nonce.
        assertEquals("frame nonce does not match its sequence", assertThrows(IllegalArgumentException::class.java) { controller.decrypt(wrongSequence) }.message)
        val earlier = target.encrypt(4, 3, rgba, compressed = false)
        val later = target.encrypt(4, 3, rgba, compressed = false)
        controller.decrypt(later)
        // The controller accepts later without having seen earlier, so gaps are allowed. A repeat
        // of later, or the older earlier, is refused.
        assertEquals("frame is replayed or out of order", assertThrows(IllegalArgumentException::class.java) { controller.decrypt(later) }.message)
        assertEquals("frame is replayed or out of order", assertThrows(IllegalArgumentException::class.java) { controller.decrypt(earlier) }.message)
        val shortFrame = target.encrypt(4, 3, rgba.copyOf(8), compressed = false)
        // 8 bytes where 48 are expected is refused after decoding.
        assertEquals("decoded frame has invalid length", assertThrows(IllegalArgumentException::class.java) { controller.decrypt(shortFrame) }.message)
        // Encryption itself refuses monitor index 2 of 2 and a jpeg pixel format.
        assertThrows(IllegalArgumentException::class.java) { target.encrypt(4, 3, rgba, monitorIndex = 2, monitorCount = 2) }
        assertThrows(IllegalArgumentException::class.java) { target.encrypt(4, 3, rgba, pixelFormat = "jpeg") }
    }

    @Test
    fun inputIsLimitedBeforeEncryption() {
        val (controller, _) = pair()
        fun refused(event: JSONObject) = assertThrows(IllegalArgumentException::class.java) { controller.encryptInput(event) }.message
        assertEquals("unsupported remote input kind", refused(JSONObject().put("kind", "shell")))
        // Text of 65 characters, and text containing a NUL, get the same message. Index 32 is
        // above the 0 to 31 range.
        assertEquals("remote input text must contain 1 to 64 characters", refused(JSONObject().put("kind", "text").put("text", "x".repeat(65))))
        assertEquals("remote input text must contain 1 to 64 characters", refused(JSONObject().put("kind", "text").put("text", "a\u0000")))
        assertEquals("monitor index must be between 0 and 31", refused(JSONObject().put("kind", "select_monitor").put("index", 32)))
        // One emoji written as a surrogate pair and repeated 64 times is 128 UTF-16 units but 64
        // characters, and it is accepted, so the limit counts code points.
        val first = controller.encryptInput(JSONObject().put("kind", "text").put("text", "\uD83D\uDE00".repeat(64)))
        val second = controller.encryptInput(JSONObject().put("kind", "key").put("virtual_key", 13).put("pressed", true))
        // The four refused events took no sequence number, so the first accepted event gets 0 and
        // the next gets 1.
        assertEquals(0, first.getJSONObject("header").getLong("sequence"))
        assertEquals(1, second.getJSONObject("header").getLong("sequence"))
        assertEquals(sessionId, second.getJSONObject("header").getString("session_id"))
    }

    @Test
    fun turnCredentialsNeedFieldsAndIceUrls() {
        fun credential(username: String = "u", urls: List<String> = listOf("stun:a", "turns:b")) = JSONObject()
            .put("username", username).put("credential", "c").put("realm", "r").put("urls", JSONArray(urls)).put("expires_at", "later")
        assertEquals(listOf("stun:a", "turns:b"), TurnCredential.fromJson(credential()).urls)
        fun refused(value: JSONObject) = assertThrows(IllegalArgumentException::class.java) { TurnCredential.fromJson(value) }.message
        assertEquals("TURN credential fields must not be blank", refused(credential(username = " ")))
        // An empty URL list and any URL outside the accepted schemes give the same message. stun
        // and turns URLs are accepted.
        assertEquals("TURN credential contains an unsupported URL", refused(credential(urls = emptyList())))
        assertEquals("TURN credential contains an unsupported URL", refused(credential(urls = listOf("stun:a", "https://x"))))
    }
}
