/*
 * Parses and checks a TURN credential from a JSON object, keeping its username, credential, realm,
 * server URL list and expiry string as given.
 */
package eu.renbelor.svremote

import org.json.JSONObject

data class TurnCredential(
    val username: String,
    val credential: String,
    val realm: String,
    val urls: List<String>,
    val expiresAt: String
) {
    companion object {
        /**
         * getString and getJSONArray throw if a field is missing, so incomplete JSON never yields
         * an object.
         */
        fun fromJson(value: JSONObject): TurnCredential {
            val urls = value.getJSONArray("urls")
            return TurnCredential(
                username = value.getString("username"),
                credential = value.getString("credential"),
                realm = value.getString("realm"),
                urls = (0 until urls.length()).map(urls::getString),
                expiresAt = value.getString("expires_at")
            ).also {
                require(it.username.isNotBlank() && it.credential.isNotBlank() && it.realm.isNotBlank()) {
                    "TURN credential fields must not be blank"
                }
                // Needs at least one URL, and each must use a stun:, turn: or turns: scheme; for
                // example, a single https URL makes the whole credential fail.
                require(it.urls.isNotEmpty() && it.urls.all { url -> url.startsWith("stun:") || url.startsWith("turn:") || url.startsWith("turns:") }) {
                    "TURN credential contains an unsupported URL"
                }
            }
        }
    }
}
