package eu.renbelor.svremote

import android.content.Context
import java.security.SecureRandom
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * The device's signed identity, its control-plane id, legal acceptance and endpoints, kept in the
 * app's private storage, which xml/data_extraction_rules keeps out of backup and device transfer.
 */
class DeviceIdentityStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    var deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)
        set(value) {
            preferences.edit().putString(KEY_DEVICE_ID, value).commit()
        }

    /**
     * Only an acceptance of LegalInfo.VERSION counts.
     */
    val hasAcceptedCurrentLegal: Boolean
        get() = preferences.getString(KEY_LEGAL_VERSION, null) == LegalInfo.VERSION

    fun acceptCurrentLegal() {
        preferences.edit().putString(KEY_LEGAL_VERSION, LegalInfo.VERSION).commit()
    }

    /**
     * The stored setting control_plane_urls (comma-separated) replaces BuildConfig's two servers.
     */
    val controlPlaneUrls: List<String>
        get() = preferences.getString(KEY_CONTROL_PLANE_URLS, null)
            ?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)?.takeIf { it.isNotEmpty() }
            ?: listOf(BuildConfig.PRIMARY_SERVER, BuildConfig.FALLBACK_SERVER)

    /**
     * Creates the Ed25519 key pair on first use and returns the stored one every time after.
     */
    fun ensureIdentity(): DeviceIdentity = synchronized(DeviceIdentityStore::class.java) {
        val stored = preferences.getString(KEY_PRIVATE_KEY, null)
        val key = if (stored != null) {
            Ed25519PrivateKeyParameters(Protocol.decodeBase64Url(stored), 0)
        } else {
            Ed25519PrivateKeyParameters(SecureRandom()).also {
                preferences.edit().putString(KEY_PRIVATE_KEY, Protocol.base64Url(it.encoded)).commit()
            }
        }
        DeviceIdentity(key)
    }

    class DeviceIdentity(private val key: Ed25519PrivateKeyParameters) {
        val publicKey: ByteArray get() = key.generatePublicKey().encoded

        fun sign(bytes: ByteArray): ByteArray = Ed25519Signer().run {
            init(true, key)
            update(bytes, 0, bytes.size)
            generateSignature()
        }
    }

    companion object {
        const val PREFERENCES_NAME = "sv_remote_identity"
        const val KEY_CONTROL_PLANE_URLS = "control_plane_urls"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LEGAL_VERSION = "legal_version"
        private const val KEY_PRIVATE_KEY = "ed25519_private_key"
    }
}
