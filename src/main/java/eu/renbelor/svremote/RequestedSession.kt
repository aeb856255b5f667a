/*
 * Server reply to a session request: its id and lifetime in seconds.
 */
package eu.renbelor.svremote

data class RequestedSession(
    val sessionId: String,
    val expiresInSeconds: Long,
)
