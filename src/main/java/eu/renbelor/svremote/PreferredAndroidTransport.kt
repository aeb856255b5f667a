/*
 * Holds the chosen WebRTC transport, or none with a fallback reason, and labels which path
 * applies.
 */
package eu.renbelor.svremote

internal data class PreferredAndroidTransport(
    val webRtc: WebRtcDataTransport?,
    val fallbackReason: String?,
) {
    val label: String
        get() = if (webRtc != null) {
            "WebRTC ICE (direct or TURN)"
        } else {
            "encrypted WebSocket relay fallback"
        }
}
