/*
 * Polls the server's session decision every SESSION_DECISION_POLL_MS until the target accepts,
 * then returns that decision. Rejection, expiry, an ended session or an unknown state throws
 * IllegalStateException.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun SvRemoteApi.awaitAcceptedSession(requested: RequestedSession): JSONObject {
    // Waits one interval even before the first check, so the first read comes two seconds after
    // the call.
    delay(SESSION_DECISION_POLL_MS)
    var decision = sessionDecision(requested.sessionId)
    while (true) {
        when (decision.optString("state")) {
            "accepted", "active" -> return decision
            "requested" -> {
                delay(SESSION_DECISION_POLL_MS)
                decision = sessionDecision(requested.sessionId)
            }
            "rejected" -> error("The target rejected this session")
            "expired" -> error("The target consent request expired")
            "ended" -> error("The session ended before connection")
            else -> error("Unexpected session decision")
        }
    }
}
