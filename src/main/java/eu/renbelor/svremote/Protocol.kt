/*
 * Shared protocol helpers for the remote-control wire format: URL-safe Base64, random nonces,
 * timestamps in seconds, canonical JSON, SHA-256 hex and the byte strings that get signed.
 * Registration and request signing both hash the canonical JSON body and join fixed
 * newline-separated fields, so both peers must build identical bytes.
 */
package eu.renbelor.svremote

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Protocol {
    /**
     * One SecureRandom instance is shared by every nonce call.
     */
    private val random = SecureRandom()

    fun base64Url(value: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(value)
    fun decodeBase64Url(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
    fun randomNonce(): String = ByteArray(16).also(random::nextBytes).let(::base64Url)
    fun unixTimestamp(): Long = System.currentTimeMillis() / 1_000L

    /**
     * Builds a deterministic JSON string: object keys are sorted, there is no whitespace and
     * nested values recurse, so {"b":1,"a":[true]} becomes {"a":[true],"b":1}; any other type
     * throws IllegalStateException.
     */
    fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            "${JSONObject.quote(key)}:${canonicalJson(value.get(key))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(value.get(it)) }
        is String -> JSONObject.quote(value)
        is Number -> JSONObject.numberToString(value)
        is Boolean -> value.toString()
        else -> error("Unsupported canonical JSON value: ${value.javaClass.name}")
    }

    /**
     * Formats each digest byte as two lowercase hex digits, giving 64 characters.
     */
    fun sha256Hex(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value)
        .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Lines are the registration tag, timestamp, nonce and body hash; a null body hashes the text
     * "null".
     */
    fun registrationSigningBytes(timestamp: Long, nonce: String, body: Any?): ByteArray {
        val canonicalBody = canonicalJson(body).toByteArray(StandardCharsets.UTF_8)
        return listOf("SV-REMOTE-REG/1", timestamp.toString(), nonce, sha256Hex(canonicalBody))
            .joinToString("\n").toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Uppercasing the method keeps "get" and "GET" signing alike; the path is used exactly as
     * given.
     */
    fun requestSigningBytes(method: String, path: String, timestamp: Long, nonce: String, body: Any?): ByteArray {
        val canonicalBody = canonicalJson(body).toByteArray(StandardCharsets.UTF_8)
        return listOf("SV-REMOTE/1", method.uppercase(Locale.ROOT), path, timestamp.toString(), nonce, sha256Hex(canonicalBody))
            .joinToString("\n").toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Packs the UUID into 16 big-endian bytes; a malformed string makes UUID.fromString throw.
     */
    fun uuidBytes(value: String): ByteArray {
        val uuid = UUID.fromString(value)
        return ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }

    /**
     * 2^53 - 1, the largest integer a double holds exactly.
     */
    const val MAX_SAFE_SEQUENCE: Long = (1L shl 53) - 1L
}
