/*
 * Checks how SvRemoteApi moves through its list of control-plane endpoints and how it cleans up
 * sockets that never become usable. An interceptor records every host it sees and throws
 * IOException for hosts in down, so the test can switch endpoints off and on between calls. All
 * the URLs point at one local server on one port. The second test opens presence and session
 * sockets against a server that upgrades but never speaks, and checks that each one is closed with
 * code 1000.
 */
package eu.renbelor.svremote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import eu.renbelor.svremote.stubs.ControlPlaneStandIn
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SvRemoteApiFallbackTest {
    @Test
    fun failsOverToTheNextEndpointAndBack() = ControlPlaneStandIn().use { controlPlane ->
        val store = DeviceIdentityStore(ApplicationProvider.getApplicationContext<Context>())
        store.acceptCurrentLegal()
        // The port is reused under both host names, so both lists of URLs reach the same server.
        val port = controlPlane.url.substringAfterLast(':')
        val down = mutableSetOf<String>()
        val tried = mutableListOf<String>()
        // The host is recorded before the failure is thrown, so tried also lists endpoints that
        // were down.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val host = chain.request().url.host
            tried += host
            if (host in down) throw IOException("$host is down")
            chain.proceed(chain.request())
        }.build()
        // One endpoint written two ways is tried once.
        val urls = listOf("http://127.0.0.1:$port", "HTTP://127.0.0.1:$port/", "http://localhost:$port")
        fun api() = SvRemoteApi(store, client, urls)

        down += "127.0.0.1"
        runBlocking { api().register("Fallback phone") }
        assertEquals(listOf("127.0.0.1", "localhost"), tried)

        val api = api()
        down.clear()
        tried.clear()
        runBlocking { api.register("Fallback phone") }
        runBlocking { api.heartbeat() }
        // With every endpoint up, a fresh instance keeps using the first one.
        assertEquals(listOf("127.0.0.1", "127.0.0.1"), tried)

        down += "127.0.0.1"
        tried.clear()
        runBlocking { api.heartbeat() }
        down.clear()
        runBlocking { api.heartbeat() }
        assertEquals(listOf("127.0.0.1", "localhost", "localhost"), tried)

        down += "localhost"
        tried.clear()
        runBlocking { api.heartbeat() }
        // Failover starts from the current endpoint and wraps round to the start of the list.
        assertEquals(listOf("localhost", "127.0.0.1"), tried)

        down += listOf("127.0.0.1", "localhost")
        val failure = assertThrows(IOException::class.java) { runBlocking { api.heartbeat() } }
        assertEquals("All embedded sv_remote control-plane endpoints are unavailable", failure.message)
        assertEquals("localhost is down", failure.cause?.message)
    }

    @Test
    fun socketsThatFailToOpenAreClosed() = MockWebServer().use { server ->
        val closes = LinkedBlockingQueue<Int>()
        // This listener never sends anything. It records the close code and answers the close, so
        // the handshake completes.
        val silent = object : WebSocketListener() {
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closes += code
                webSocket.close(1000, null)
            }
        }
        // Two upgrades are queued, one for each socket the api opens.
        repeat(2) { server.enqueue(MockResponse().withWebSocketUpgrade(silent)) }
        val store = DeviceIdentityStore(ApplicationProvider.getApplicationContext<Context>())
        val api = SvRemoteApi(store, OkHttpClient(), listOf("http://127.0.0.1:${server.port}"))

        // Not registered: presence has no device id to authenticate with.
        assertThrows(IllegalStateException::class.java) { runBlocking { api.openPresence() } }
        assertEquals(1000, closes.poll(5, TimeUnit.SECONDS))
        // The server never says ready.
        assertThrows(TimeoutCancellationException::class.java) { runBlocking { withTimeout(500) { api.openSession("ticket") } } }
        assertEquals(1000, closes.poll(5, TimeUnit.SECONDS))
    }
}
