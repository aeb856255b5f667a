/*
 * Placement of the fitted remote image inside its container, in container units.
 */
package eu.renbelor.svremote

data class RemoteViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
