/*
 * Session request details that a controller device has asked for, awaiting local approval.
 */
package eu.renbelor.svremote

data class PendingSession(
    val sessionId: String,
    val controllerDeviceId: String,
    val controllerDisplayName: String,
    val requestedAt: String,
    val expiresAt: String,
    val requestedPermissions: List<String>,
)
