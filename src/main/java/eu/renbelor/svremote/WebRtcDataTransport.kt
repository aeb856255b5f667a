package eu.renbelor.svremote

import org.json.JSONObject

/**
 * A missing type, payload or kind gives false, never an exception.
 */
fun isTransportFallback(message: JSONObject): Boolean = message.optString("type") == "signal" &&
    message.optJSONObject("payload")?.optString("kind") == "transport.fallback"
