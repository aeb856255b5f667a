/*
 * Wraps a control-plane HTTP and WebSocket API for a device that has a signing identity.
 * Registration signs its own payload and stores the returned device id. Every later call goes
 * through signedJson, which signs method, path, timestamp, nonce and body and sends that proof in
 * headers. executeJson then tries the configured endpoints in turn, starting with the one that
 * last answered. The two WebSocket openers connect to that same endpoint, with no failover, and
 * return a socket only after its first expected message arrives.
 */
package eu.renbelor.svremote

import eu.renbelor.svremote.Protocol.base64Url
import eu.renbelor.svremote.Protocol.canonicalJson
import eu.renbelor.svremote.Protocol.randomNonce
import eu.renbelor.svremote.Protocol.registrationSigningBytes
import eu.renbelor.svremote.Protocol.requestSigningBytes
import eu.renbelor.svremote.Protocol.unixTimestamp
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client sends WebSocket pings every 15 seconds. The endpoint list comes from the
 * store unless one is passed in.
 */
internal class SvRemoteApi(
    private val store: DeviceIdentityStore,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build(),
    controlPlaneUrls: List<String> = store.controlPlaneUrls
) {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * The identity is created or loaded on first use, not at construction, so building the API
     * alone touches no keys.
     */
    private val identity by lazy { store.ensureIdentity() }
    /**
     * Because normalization comes before distinct, entries that differ only in case, default port
     * or a trailing slash collapse into one endpoint.
     */
    private val baseUrls =
        controlPlaneUrls.map(::normalizeControlPlaneUrl).distinct()
    /**
     * This index is shared by concurrent calls. executeJson sets it whenever an endpoint returns
     * any HTTP response.
     */
    private val activeBaseUrlIndex = AtomicInteger(0)

    init {
        require(baseUrls.isNotEmpty()) { "sv_remote requires at least one control-plane endpoint" }
    }

    private val activeBaseUrl: String
        get() = baseUrls[activeBaseUrlIndex.get().coerceIn(baseUrls.indices)]

    // The last endpoint that answered is tried first, the others follow in their configured order.
    private fun endpointOrder(): List<Int> {
        // With three endpoints and index 2 active, the order is [2, 0, 1].
        val active = activeBaseUrlIndex.get().coerceIn(baseUrls.indices)
        return listOf(active) + baseUrls.indices.filter { it != active }
    }

    /**
     * This call needs no device id. The stored id is only written after the server's response
     * parses and contains "device_id".
     */
    suspend fun register(displayName: String): String {
        val timestamp = unixTimestamp()
        val nonce = randomNonce()
        val payload = JSONObject()
            .put("public_key", base64Url(identity.publicKey))
            .put("display_name", displayName.trim())
            .put("platform", "android")
            .put("legal_version", LegalInfo.VERSION)
            .put("timestamp", timestamp)
            .put("nonce", nonce)
        // The signature covers the payload without the signature field.
        val signature = identity.sign(
            registrationSigningBytes(
                timestamp,
                nonce,
                payload
            )
        )
        // The signature is added to a copy built from the canonical form, so the signed payload
        // object is not changed.
        val signedPayload = JSONObject(canonicalJson(payload))
            .put("signature", base64Url(signature))
        val response = executeJson { baseUrl ->
            Request.Builder()
                .url("$baseUrl/v1/devices/register")
                .post(canonicalJson(signedPayload).toRequestBody(jsonType))
                .build()
        }
        // getString throws if the key is absent, and then the store keeps its previous id.
        val deviceId = response.getString("device_id")
        store.deviceId = deviceId
        return deviceId
    }

    suspend fun heartbeat(): JSONObject = signedJson("POST", "/v1/devices/heartbeat")

    suspend fun acceptLegal(): JSONObject =
        signedJson(
            "POST",
            "/v1/devices/legal-acceptance",
            JSONObject().put("legal_version", LegalInfo.VERSION)
        )

    suspend fun addressBook(): AddressBook = parseAddressBook(signedJson("GET", "/v1/address-book"))

    suspend fun createGroup(name: String, parentGroupId: String?): JSONObject =
        signedJson(
            "POST",
            "/v1/address-book/groups",
            JSONObject()
                .put("name", name.trim())
                .put("parent_group_id", parentGroupId ?: JSONObject.NULL)
        )

    /**
     * Null group and null or blank alias are sent as JSON null.
     */
    suspend fun moveDevice(deviceId: String, groupId: String?, alias: String?): JSONObject =
        signedJson(
            "PUT",
            "/v1/address-book/devices/$deviceId",
            JSONObject()
                .put("group_id", groupId ?: JSONObject.NULL)
                .put("alias", alias?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        )

    suspend fun createPairingCode(): JSONObject = signedJson("POST", "/v1/pairing-codes")

    suspend fun claimPairing(code: String): JSONObject =
        signedJson("POST", "/v1/pairings/claim", JSONObject().put("code", code))

    suspend fun pendingSessions(): List<PendingSession> =
        parsePendingSessions(signedJson("GET", "/v1/sessions/pending"))

    suspend fun requestSession(targetDeviceId: String, requestRemoteInput: Boolean): RequestedSession {
        // "screen_view" is always requested. "remote_input" is added only on request, and
        // acceptSession grants it the same way.
        val permissions = JSONArray().put("screen_view")
        if (requestRemoteInput) permissions.put("remote_input")
        return parseRequestedSession(
            signedJson(
                "POST",
                "/v1/sessions",
                JSONObject()
                    .put("target_device_id", targetDeviceId)
                    .put("requested_permissions", permissions)
            )
        )
    }

    suspend fun acceptSession(sessionId: String, grantRemoteInput: Boolean = false): AcceptedSession {
        val permissions = JSONArray().put("screen_view")
        if (grantRemoteInput) permissions.put("remote_input")
        return parseAcceptedSession(
            signedJson(
                "POST",
                "/v1/sessions/$sessionId/accept",
                JSONObject().put("granted_permissions", permissions)
            )
        )
    }

    suspend fun rejectSession(sessionId: String) {
        signedJson("POST", "/v1/sessions/$sessionId/reject")
    }

    suspend fun endSession(sessionId: String) {
        signedJson("POST", "/v1/sessions/$sessionId/end")
    }

    suspend fun reportConnectivity(sessionId: String, telemetry: JSONObject) {
        signedJson("POST", "/v1/sessions/$sessionId/connectivity", telemetry)
    }

    suspend fun sessionDecision(sessionId: String): JSONObject =
        signedJson("GET", "/v1/sessions/$sessionId/decision")

    /**
     * The socket authenticates with a signed message rather than signed headers. That signature
     * covers GET, the path and a JSON null body.
     */
    suspend fun openPresence(): JsonSocket {
        val socket = JsonSocket(client, Request.Builder().url(webSocketUrl("/v1/ws/presence")).build())
        val timestamp = unixTimestamp()
        val nonce = randomNonce()
        // The JSON null body matches signedJson's default body, so both sign bodyless requests in
        // the same way.
        val body = JSONObject.NULL
        try {
            val signature = identity.sign(requestSigningBytes("GET", "/v1/ws/presence", timestamp, nonce, body))
            val authentication = JSONObject()
                .put("type", "authenticate")
                .put("device_id", requireDeviceId())
                .put("timestamp", timestamp)
                .put("nonce", nonce)
                .put("signature", base64Url(signature))
            socket.send(authentication)
            socket.awaitType("authenticated")
        } catch (error: Throwable) {
            socket.close()
            throw error
        }
        return socket
    }

    /**
     * The ticket is the only credential here, sent as a bearer header. No device signature is
     * used.
     */
    suspend fun openSession(ticket: String): JsonSocket {
        val socket = JsonSocket(
            client,
            Request.Builder()
                .url(webSocketUrl("/v1/ws/session"))
                .header("Authorization", "Bearer $ticket")
                .build()
        )
        try {
            socket.awaitType("ready")
        } catch (error: Throwable) {
            socket.close()
            throw error
        }
        return socket
    }

    /**
     * Timestamp, nonce and signature are computed once. Every endpoint attempt inside executeJson
     * therefore resends the same signed values.
     */
    private suspend fun signedJson(method: String, path: String, body: Any? = JSONObject.NULL): JSONObject {
        val timestamp = unixTimestamp()
        val nonce = randomNonce()
        val signature = identity.sign(requestSigningBytes(method, path, timestamp, nonce, body))
        // The body is encoded once, but a GET request ignores it.
        val encodedBody = canonicalJson(body).toRequestBody(jsonType)
        return executeJson { baseUrl ->
            val builder = Request.Builder()
                .url("$baseUrl$path")
                .header("x-sv-device-id", requireDeviceId())
                .header("x-sv-timestamp", timestamp.toString())
                .header("x-sv-nonce", nonce)
                .header("x-sv-signature", base64Url(signature))
            // Only these five methods are supported. Any other method fails before a request is
            // built.
            when (method) {
                "GET" -> builder.get()
                "POST" -> builder.post(encodedBody)
                "PUT" -> builder.put(encodedBody)
                "PATCH" -> builder.patch(encodedBody)
                "DELETE" -> builder.delete(encodedBody)
                else -> error("Unsupported HTTP method $method")
            }
            builder.build()
        }
    }

    /**
     * This throws IllegalStateException until register has stored an id.
     */
    private fun requireDeviceId(): String =
        store.deviceId ?: error("This Android device is not registered")

    private fun webSocketUrl(path: String): String =
        activeBaseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + path

    // Tries each endpoint in turn; an I/O failure moves on to the next one.
    private suspend fun executeJson(requestFactory: (String) -> Request): JSONObject =
        withContext(Dispatchers.IO) {
            var lastException: IOException? = null
            for (endpointIndex in endpointOrder()) {
                try {
                    // The factory runs once per endpoint, so each attempt gets a request aimed at
                    // that base URL. use closes the response even when returning early.
                    client.newCall(requestFactory(baseUrls[endpointIndex])).execute().use { response ->
                        activeBaseUrlIndex.set(endpointIndex)
                        return@withContext parseControlPlaneJson(
                            response.isSuccessful,
                            response.code,
                            response.body?.string().orEmpty()
                        )
                    }
                } catch (exception: IOException) {
                    lastException = exception
                }
            }
            // This is reached only if every endpoint threw IOException. The last of those errors
            // is kept as the cause.
            throw IOException(
                "All embedded sv_remote control-plane endpoints are unavailable",
                lastException
            )
        }
}

/**
 * Scheme and host in lower case, the default port dropped and no trailing slash, so
 * "HTTPS://Remote.Example:443/" and "https://remote.example" are the same endpoint.
 */
internal fun normalizeControlPlaneUrl(url: String): String = url.trim().toHttpUrl().toString().trimEnd('/')
