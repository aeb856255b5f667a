package eu.renbelor.svremote

import android.graphics.Bitmap
import org.json.JSONObject

private const val SESSION_DECISION_POLL_MS = 2_000L

private const val CONTROLLER_KEEPALIVE_INTERVAL_MS = 3_000L

private const val SESSION_SOCKET_OPEN_TIMEOUT_MS = 20_000L

private const val CONTROLLER_KEEPALIVE_SEQUENCE_BASE = 9_000_000_000_000_000L

internal val SAFE_VIRTUAL_KEYS = setOf(8, 9, 13, 27, 32, 33, 34, 35, 36, 37, 38, 39, 40, 45, 46)

internal fun transportFallback(reason: String) =
    JSONObject()
        .put("type", "signal")
        .put("seq", 9_007_199_254_740_990L)
        .put("payload", JSONObject()
            .put("kind", "transport.fallback")
            .put("transport", "encrypted-websocket-relay")
            .put("reason", reason.take(180)))

internal fun controllerKeepalive(sequence: Long) =
    JSONObject()
        .put("type", "signal")
        .put("seq", sequence)
        .put("payload", JSONObject()
            .put("kind", "controller.keepalive"))

/**
 * Packs RGBA bytes into ARGB ints; bytes 10,20,30,255 become 0xFF0A141E.
 */
internal fun CapturedFrame.toBitmap(): Bitmap {
    // Throws unless rgba holds exactly four bytes per pixel.
    require(rgba.size == width * height * 4)
    val pixels = IntArray(width * height)
    var source = 0
    pixels.indices.forEach { pixel ->
        pixels[pixel] = ((rgba[source + 3].toInt() and 0xff) shl 24) or
            ((rgba[source].toInt() and 0xff) shl 16) or
            ((rgba[source + 1].toInt() and 0xff) shl 8) or
            (rgba[source + 2].toInt() and 0xff)
        source += 4
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
