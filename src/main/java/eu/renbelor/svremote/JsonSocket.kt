/*
 * Wraps an OkHttp WebSocket whose listener parses each text frame into a JSONObject and queues it
 * on an unbounded channel. The await helpers pull from that one queue and discard messages that
 * don't match. A socket failure closes the queue with its cause, so a pending or later receive
 * throws it.
 */
package eu.renbelor.svremote

import java.io.Closeable

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class JsonSocket(client: OkHttpClient, request: Request) : Closeable {
    private val incoming = Channel<JSONObject>(Channel.UNLIMITED)
    private val failures = Channel<Throwable>(Channel.CONFLATED)
    private val webSocket = client.newWebSocket(request, object : WebSocketListener() {
        // trySend never suspends the OkHttp reader thread, and with an unlimited buffer it fails
        // only after the channel is closed.
        override fun onMessage(webSocket: WebSocket, text: String) { incoming.trySend(JSONObject(text)) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { failures.trySend(t); incoming.close(t) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { incoming.close() }
    })

    fun send(value: JSONObject) {
        // A false result from OkHttp, such as on a closing socket, becomes an
        // IllegalStateException.
        check(webSocket.send(value.toString())) { "WebSocket send failed" }
    }

    suspend fun receive(): JSONObject = incoming.receive()

    internal val messages: ReceiveChannel<JSONObject> get() = incoming

    /**
     * Messages of other types are consumed and lost to later receive calls.
     */
    suspend fun awaitType(type: String): JSONObject {
        while (true) { val value = receive(); if (value.optString("type") == type) return value }
    }
    suspend fun awaitSessionDecision(sessionId: String): JSONObject {
        while (true) {
            val value = receive()
            // Messages for other sessions are dropped, and a rejection ends the wait with
            // IllegalStateException.
            if (value.optString("session_id") != sessionId) continue
            when (value.optString("type")) {
                "session.accepted" -> return value
                "session.rejected" -> error("The target rejected this session")
            }
        }
    }
    suspend fun awaitPeerKey(): ByteArray {
        while (true) {
            val value = receive()
            // Messages without a payload object are skipped, and getString throws if a key signal
            // lacks public_key.
            val payload = value.optJSONObject("payload") ?: continue
            if (value.optString("type") == "signal" && payload.optString("kind") == "key") {
                return Protocol.decodeBase64Url(payload.getString("public_key"))
            }
        }
    }

    override fun close() {
        // Code 1000 is normal closure; closing incoming also wakes any suspended receiver.
        webSocket.close(1000, "client closed")
        incoming.close()
        failures.close()
    }
}
