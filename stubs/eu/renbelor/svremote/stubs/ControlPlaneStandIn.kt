/*
 * Stand-in for the sv_remote control plane (BuildConfig's PRIMARY_SERVER and FALLBACK_SERVER),
 * which can't be had here. HTTP and WebSocket on one loopback port, served by OkHttp's
 * MockWebServer with a dispatcher of its own, holding devices, folders, pairings, codes, sessions
 * and presence in memory. It checks the same Ed25519 signatures as the real one.
 */
package eu.renbelor.svremote.stubs

import eu.renbelor.svremote.LegalInfo
import eu.renbelor.svremote.Protocol
import java.io.Closeable
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Runs the whole control plane in memory on a loopback MockWebServer whose dispatcher handles one
 * request at a time under a shared lock, turning a Refused into a JSON error with its status and
 * any other exception into a 400. The two WebSocket paths are upgraded before any body is read,
 * and a session socket needs the ticket of an accepted session. Registration is checked against
 * its own signature, while every other call must carry signed x-sv headers with a fresh timestamp
 * and an unused nonce before route dispatches it. A session starts as requested and becomes
 * accepted, rejected, expired or ended, and SessionListener relays text between the two sides of
 * an accepted one.
 */
class ControlPlaneStandIn(private val recentSeconds: Long = 60) : Closeable {
    private class Refused(val code: Int, message: String) : Exception(message)
    private class Device(val id: String, val publicKey: ByteArray, val displayName: String, val platform: String) {
        var lastSeen = 0L
        var legalVersion: String? = null
    }
    private class Group(val id: String, val owner: String, val parentId: String?, val name: String, val position: Int)
    private class Placement(val position: Int, var groupId: String? = null, var alias: String? = null)
    private class Code(val owner: String, val expiresAt: Long, var used: Boolean = false)
    private class Session(val id: String, val controller: String, val target: String, val requested: List<String>, val expiresAt: Long) {
        val requestedAt = now()
        var state = "requested"
        var granted = listOf<String>()
        val sockets = mutableMapOf<String, WebSocket>()
        var connectivity: JSONObject? = null
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val devices = mutableMapOf<String, Device>()
    private val groups = mutableListOf<Group>()
    /** owner -> paired device -> where the owner keeps it */
    private val pairings = mutableMapOf<String, MutableMap<String, Placement>>()
    private val codes = mutableMapOf<String, Code>()
    private val sessions = mutableMapOf<String, Session>()
    /** ticket -> session and side ("controller" or "target") */
    private val tickets = mutableMapOf<String, Pair<Session, String>>()
    private val presence = mutableMapOf<String, Int>()
    private val nonces = mutableSetOf<String>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
                try {
                    handle(request)
                } catch (refused: Refused) {
                    reply(JSONObject().put("error", refused.message), refused.code)
                } catch (exception: Exception) {
                    reply(JSONObject().put("error", exception.message ?: "bad request"), 400)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The base URL to put in the app's control_plane_urls setting. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun isPresent(deviceId: String): Boolean = synchronized(lock) { (presence[deviceId] ?: 0) > 0 }

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val method = request.method ?: "GET"
        val path = request.requestUrl?.encodedPath ?: "/"
        when (path) {
            "/v1/ws/presence" -> return MockResponse().withWebSocketUpgrade(PresenceListener())
            "/v1/ws/session" -> {
                val ticket = request.getHeader("Authorization")?.removePrefix("Bearer ")
                val (session, side) = tickets[ticket] ?: throw Refused(401, "unknown session ticket")
                if (session.state != "accepted") throw Refused(409, "session is ${session.state}")
                return MockResponse().withWebSocketUpgrade(SessionListener(session, side))
            }
        }
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject.NULL else JSONTokener(text).nextValue()
        if (method == "POST" && path == "/v1/devices/register") return reply(register(body as JSONObject))
        val caller = authenticate(request, method, path, body)
        return reply(route(caller, method, path.split('/').drop(1), body as? JSONObject ?: JSONObject()))
    }

    private fun register(body: JSONObject): JSONObject {
        val publicKey = Protocol.decodeBase64Url(body.getString("public_key"))
        val unsigned = JSONObject(body.toString()).apply { remove("signature") }
        val signed = Protocol.registrationSigningBytes(body.getLong("timestamp"), body.getString("nonce"), unsigned)
        if (!verify(publicKey, signed, body.getString("signature"))) throw Refused(401, "registration signature is invalid")
        fresh(body.getLong("timestamp"), body.getString("nonce"))
        val id = generateSequence { deviceIdCandidate() }.first { it !in devices }
        devices[id] = Device(id, publicKey, body.getString("display_name"), body.getString("platform")).apply {
            legalVersion = body.optString("legal_version")
            lastSeen = now()
        }
        return JSONObject().put("device_id", id)
    }

    private fun authenticate(request: RecordedRequest, method: String, path: String, body: Any): Device {
        val device = devices[request.getHeader("x-sv-device-id")] ?: throw Refused(401, "unknown device")
        val timestamp = request.getHeader("x-sv-timestamp")?.toLongOrNull() ?: throw Refused(401, "missing timestamp")
        val nonce = request.getHeader("x-sv-nonce") ?: throw Refused(401, "missing nonce")
        val signed = Protocol.requestSigningBytes(method, path, timestamp, nonce, body)
        if (!verify(device.publicKey, signed, request.getHeader("x-sv-signature").orEmpty())) throw Refused(401, "request signature is invalid")
        fresh(timestamp, nonce)
        device.lastSeen = now()
        return device
    }

    private fun route(caller: Device, method: String, parts: List<String>, body: JSONObject): JSONObject = when {
        method == "POST" && parts == listOf("v1", "devices", "heartbeat") -> JSONObject().put("last_seen_at", iso(caller.lastSeen))
        method == "POST" && parts == listOf("v1", "devices", "legal-acceptance") -> {
            if (body.optString("legal_version") != LegalInfo.VERSION) throw Refused(400, "unknown legal version")
            caller.legalVersion = LegalInfo.VERSION
            JSONObject().put("legal_version", LegalInfo.VERSION)
        }
        method == "GET" && parts == listOf("v1", "address-book") -> addressBook(caller)
        method == "POST" && parts == listOf("v1", "address-book", "groups") -> createGroup(caller, body)
        method == "PUT" && parts.size == 4 && parts.take(3) == listOf("v1", "address-book", "devices") -> moveDevice(caller, parts[3], body)
        method == "POST" && parts == listOf("v1", "pairing-codes") -> {
            val code = generateSequence { (0 until 8).joinToString("") { random.nextInt(10).toString() } }.first { it !in codes }
            codes[code] = Code(caller.id, now() + 300)
            JSONObject().put("code", code).put("expires_in_seconds", 300)
        }
        method == "POST" && parts == listOf("v1", "pairings", "claim") -> claim(caller, body.optString("code"))
        method == "POST" && parts == listOf("v1", "sessions") -> requestSession(caller, body)
        method == "GET" && parts == listOf("v1", "sessions", "pending") -> JSONObject().put("sessions", JSONArray(
            sessions.values.filter { it.target == caller.id && expire(it) == "requested" }.map { session ->
                JSONObject().put("session_id", session.id).put("controller_device_id", session.controller)
                    .put("controller_display_name", devices.getValue(session.controller).displayName)
                    .put("requested_at", iso(session.requestedAt)).put("expires_at", iso(session.expiresAt))
                    .put("requested_permissions", JSONArray(session.requested))
            }
        ))
        parts.size == 4 && parts.take(2) == listOf("v1", "sessions") -> sessionCall(caller, method, session(caller, parts[2]), parts[3], body)
        else -> throw Refused(404, "no such endpoint")
    }

    private fun addressBook(caller: Device) = JSONObject()
        .put("groups", JSONArray(groups.filter { it.owner == caller.id }.map(::groupJson)))
        .put("devices", JSONArray(pairings[caller.id].orEmpty().map { (id, placement) -> deviceJson(devices.getValue(id), placement) }))
        .put("generated_at", iso(now()))

    private fun createGroup(caller: Device, body: JSONObject): JSONObject {
        val name = body.optString("name").trim()
        if (name.isEmpty()) throw Refused(400, "folder name is required")
        val parentId = body.optString("parent_group_id").takeUnless { it.isEmpty() || it == "null" }
        if (parentId != null && groups.none { it.id == parentId && it.owner == caller.id }) throw Refused(404, "unknown parent folder")
        val group = Group(UUID.randomUUID().toString(), caller.id, parentId, name, groups.count { it.owner == caller.id && it.parentId == parentId })
        groups += group
        return groupJson(group)
    }

    private fun moveDevice(caller: Device, deviceId: String, body: JSONObject): JSONObject {
        val placement = pairings[caller.id]?.get(deviceId) ?: throw Refused(404, "device is not paired with this device")
        val groupId = body.optString("group_id").takeUnless { it.isEmpty() || it == "null" }
        if (groupId != null && groups.none { it.id == groupId && it.owner == caller.id }) throw Refused(404, "unknown folder")
        placement.groupId = groupId
        placement.alias = body.optString("alias").takeUnless { it.isBlank() || it == "null" }
        return deviceJson(devices.getValue(deviceId), placement)
    }

    private fun claim(caller: Device, value: String): JSONObject {
        val code = codes[value]
        if (code == null || code.used || code.expiresAt < now()) throw Refused(404, "pairing code is invalid, used or expired")
        if (code.owner == caller.id) throw Refused(400, "a device cannot pair with itself")
        code.used = true
        listOf(caller.id to code.owner, code.owner to caller.id).forEach { (owner, peer) ->
            val paired = pairings.getOrPut(owner) { linkedMapOf() }
            paired.getOrPut(peer) { Placement(paired.size) }
        }
        return JSONObject().put("device_id", code.owner)
    }

    private fun requestSession(caller: Device, body: JSONObject): JSONObject {
        val target = devices[body.optString("target_device_id")]
        if (target == null || pairings[caller.id]?.containsKey(target.id) != true) throw Refused(403, "target is not paired with this device")
        if (!online(target)) throw Refused(409, "target is offline")
        val requested = permissions(body.optJSONArray("requested_permissions"))
        val session = Session(UUID.randomUUID().toString(), caller.id, target.id, requested, now() + 60)
        sessions[session.id] = session
        return JSONObject().put("session_id", session.id).put("expires_in_seconds", 60)
    }

    private fun session(caller: Device, id: String): Session {
        val session = sessions[id] ?: throw Refused(404, "unknown session")
        if (caller.id != session.controller && caller.id != session.target) throw Refused(403, "not a party to this session")
        return session
    }

    private fun sessionCall(caller: Device, method: String, session: Session, action: String, body: JSONObject): JSONObject {
        val state = expire(session)
        when {
            method == "GET" && action == "decision" -> {
                val decision = JSONObject().put("session_id", session.id).put("state", state)
                if (state == "accepted") {
                    decision.put("ticket", ticket(session, if (caller.id == session.target) "target" else "controller"))
                        .put("requested_permissions", JSONArray(session.requested))
                        .put("granted_permissions", JSONArray(session.granted))
                }
                return decision
            }
            method != "POST" -> throw Refused(405, "method not allowed")
            action == "accept" || action == "reject" -> {
                if (caller.id != session.target) throw Refused(403, "only the target decides")
                if (state != "requested") throw Refused(409, "session is $state")
                if (action == "reject") {
                    session.state = "rejected"
                    return JSONObject().put("session_id", session.id).put("state", "rejected")
                }
                val granted = permissions(body.optJSONArray("granted_permissions"))
                if (!session.requested.containsAll(granted)) throw Refused(400, "granted permissions exceed the request")
                session.granted = granted
                session.state = "accepted"
                return JSONObject().put("session_id", session.id).put("ticket", ticket(session, "target"))
                    .put("turn", JSONObject().put("username", "${now() + 600}:${session.id}").put("credential", Protocol.randomNonce())
                        .put("realm", "sv-remote.test").put("urls", JSONArray(listOf("stun:127.0.0.1:3478", "turn:127.0.0.1:3478?transport=udp")))
                        .put("expires_at", iso(now() + 600)))
                    .put("requested_permissions", JSONArray(session.requested))
                    .put("granted_permissions", JSONArray(granted))
                    .put("expires_in_seconds", 600)
            }
            action == "end" -> {
                session.state = "ended"
                session.sockets.values.toList().forEach { it.close(1000, "session ended") }
                return JSONObject().put("session_id", session.id).put("state", "ended")
            }
            action == "connectivity" -> {
                session.connectivity = body
                return JSONObject().put("session_id", session.id)
            }
            else -> throw Refused(404, "no such endpoint")
        }
    }

    private fun ticket(session: Session, side: String): String =
        tickets.entries.firstOrNull { it.value.first === session && it.value.second == side }?.key
            ?: Protocol.randomNonce().also { tickets[it] = session to side }

    /** A request that nobody answered in time becomes expired. */
    private fun expire(session: Session): String {
        if (session.state == "requested" && session.expiresAt < now()) session.state = "expired"
        return session.state
    }

    private fun permissions(array: JSONArray?): List<String> {
        val values = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
        if ("screen_view" !in values || !values.all { it == "screen_view" || it == "remote_input" } || values.toSet().size != values.size) {
            throw Refused(400, "unsupported permission set")
        }
        return values
    }

    private fun online(device: Device) = (presence[device.id] ?: 0) > 0 || now() - device.lastSeen <= recentSeconds

    private fun groupJson(group: Group) = JSONObject().put("id", group.id).put("parent_group_id", group.parentId ?: JSONObject.NULL)
        .put("name", group.name).put("position", group.position)

    private fun deviceJson(device: Device, placement: Placement) = JSONObject().put("public_id", device.id)
        .put("display_name", device.displayName).put("platform", device.platform).put("last_seen_at", iso(device.lastSeen))
        .put("controllable", device.platform != "android").put("group_id", placement.groupId ?: JSONObject.NULL)
        .put("alias", placement.alias ?: JSONObject.NULL).put("position", placement.position).put("online", online(device))

    private fun verify(publicKey: ByteArray, signed: ByteArray, signature: String): Boolean = runCatching {
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(publicKey, 0))
            update(signed, 0, signed.size)
            verifySignature(Protocol.decodeBase64Url(signature))
        }
    }.getOrDefault(false)

    private fun fresh(timestamp: Long, nonce: String) {
        if (kotlin.math.abs(now() - timestamp) > 300) throw Refused(401, "timestamp is out of range")
        if (!nonces.add(nonce)) throw Refused(401, "nonce was already used")
    }

    private fun deviceIdCandidate(): String {
        fun letter() = 'A' + random.nextInt(26)
        fun digits() = (0 until 3).joinToString("") { random.nextInt(10).toString() }
        return "${letter()}${letter()}${letter()}-${digits()}-${digits()}${letter()}"
    }

    private fun reply(body: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    /** The device counts as present while its authenticated presence socket is open. */
    private inner class PresenceListener : WebSocketListener() {
        private var deviceId: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            val message = JSONObject(text)
            if (deviceId != null || message.optString("type") != "authenticate") return@synchronized
            val device = devices[message.optString("device_id")]
            val signed = Protocol.requestSigningBytes("GET", "/v1/ws/presence", message.optLong("timestamp"), message.optString("nonce"), JSONObject.NULL)
            val accepted = device != null && verify(device.publicKey, signed, message.optString("signature")) &&
                runCatching { fresh(message.optLong("timestamp"), message.optString("nonce")) }.isSuccess
            if (!accepted) {
                webSocket.close(4401, "authentication failed")
                return@synchronized
            }
            deviceId = device!!.id
            presence[device.id] = (presence[device.id] ?: 0) + 1
            device.lastSeen = now()
            webSocket.send(JSONObject().put("type", "authenticated").put("device_id", device.id).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            leave()
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave() = synchronized(lock) {
            deviceId?.let { presence[it] = (presence[it] ?: 1) - 1 }
            deviceId = null
        }
    }

    /** Relays every message between the two sides of one session; one side leaving closes the other. */
    private inner class SessionListener(private val session: Session, private val side: String) : WebSocketListener() {
        private val otherSide = if (side == "controller") "target" else "controller"

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            session.sockets[side] = webSocket
            webSocket.send(JSONObject().put("type", "ready").put("session_id", session.id).put("role", side).toString())
            if (session.sockets.size == 2) {
                session.sockets.values.forEach { it.send(JSONObject().put("type", "peer.ready").put("session_id", session.id).toString()) }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { session.sockets[otherSide] }?.send(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave() {
            val other = synchronized(lock) {
                session.sockets.remove(side)
                session.sockets.remove(otherSide)
            }
            other?.close(1000, "peer left")
        }
    }

    private companion object {
        fun now() = Protocol.unixTimestamp()
        fun iso(seconds: Long) = Instant.ofEpochSecond(seconds).toString()
    }
}
