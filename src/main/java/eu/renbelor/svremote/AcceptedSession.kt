/*
 * Holds an accepted session's id, ticket, credential, permission lists and lifetime as immutable
 * values.
 */
package eu.renbelor.svremote

/**
 * Requested and granted permissions are separate lists, and nothing here checks that one contains
 * the other.
 */
data class AcceptedSession(
    val sessionId: String,
    val ticket: String,
    val turn: TurnCredential,
    val requestedPermissions: List<String>,
    val grantedPermissions: List<String>,
    val expiresInSeconds: Long
)
