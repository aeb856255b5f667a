package eu.renbelor.svremote

/**
 * One decrypted screen frame: width x height pixels, four RGBA bytes each, from monitor
 * monitorIndex of monitorCount.
 */
internal class CapturedFrame(
    val width: Int,
    val height: Int,
    val rgba: ByteArray,
    val monitorIndex: Int,
    val monitorCount: Int,
)
