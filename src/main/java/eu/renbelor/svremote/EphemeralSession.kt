/*
 * Turns an X25519 private scalar into a session key exchange: the public key goes to the peer, and
 * derive combines the peer's key with the scalar into two session keys.
 */
package eu.renbelor.svremote

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

class EphemeralSession(private val x25519Scalar: X25519PrivateKeyParameters) {

    /**
     * Recomputed from the scalar on every read, giving the 32-byte encoded X25519 public point.
     */
    val publicKey: ByteArray get() = x25519Scalar.generatePublicKey().encoded

    internal fun derive(peerPublic: ByteArray, sessionId: String): SessionCrypto {
        require(peerPublic.size == 32) { "peer X25519 key must be 32 bytes" }
        val shared = ByteArray(32)
        x25519Scalar.generateSecret(X25519PublicKeyParameters(peerPublic, 0), shared, 0)
        // Each label yields a distinct 32-byte key from the same secret, and the raw shared secret
        // is zeroed once both keys exist.
        return SessionCrypto(
            deriveKey(shared, sessionId, "sv_remote/frame/v1"),
            deriveKey(shared, sessionId, "sv_remote/input/v1"),
            sessionId
        ).also { shared.fill(0) }
    }

    // HKDF-SHA256 over the shared secret, salted with the session UUID bytes and bound to the label.
    private fun deriveKey(shared: ByteArray, sessionId: String, label: String) = HKDFBytesGenerator(SHA256Digest()).run {
        init(HKDFParameters(shared, Protocol.uuidBytes(sessionId), label.toByteArray()))
        ByteArray(32).also { generateBytes(it, 0, it.size) }
    }
}
