/*
 * Opens the session socket with the accepted decision's "ticket" string.
 */
package eu.renbelor.svremote

import org.json.JSONObject

internal suspend fun SvRemoteApi.openSessionSocket(accepted: JSONObject): JsonSocket =
    openSession(accepted.getString("ticket"))
