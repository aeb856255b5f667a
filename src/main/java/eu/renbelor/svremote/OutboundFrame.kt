/*
 * Holds one frame's size, pixel format, compression flag and payload bytes.
 */
package eu.renbelor.svremote

private data class OutboundFrame(
    val width: Int,
    val height: Int,
    val pixelFormat: String,
    val compressed: Boolean,
    val payload: ByteArray,
)
