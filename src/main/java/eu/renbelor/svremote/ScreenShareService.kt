/*
 * Screen-share helpers that turn a bitmap into raw pixel bytes and build a fallback signal
 * message.
 */
package eu.renbelor.svremote

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * getPixels yields ARGB ints; each one is written out as R, G, B, A bytes, four per pixel.
 */
private fun Bitmap.toRgba(): ByteArray {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val output = ByteArray(width * height * 4)
    var destination = 0
    for (pixel in pixels) {
        output[destination++] = (pixel shr 16).toByte()
        output[destination++] = (pixel shr 8).toByte()
        output[destination++] = pixel.toByte()
        output[destination++] = (pixel shr 24).toByte()
    }
    // Clear the temporary pixel copy so whole-screen pixel data does not linger on the heap.
    pixels.fill(0)
    return output
}
/**
 * Uses a fixed sequence one below the cap and limits the reason to 180 characters.
 */
private fun screenShareTransportFallback(reason: String): JSONObject = JSONObject()
    .put("type", "signal")
    .put("seq", Protocol.MAX_SAFE_SEQUENCE - 1)
    .put("payload", JSONObject()
        .put("kind", "transport.fallback")
        .put("transport", "encrypted-websocket-relay")
        .put("reason", reason.take(180)))
