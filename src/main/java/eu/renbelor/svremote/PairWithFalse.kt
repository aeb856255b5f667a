/*
 * Tags a channel result's value, null if failed or closed, with false.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.channels.ChannelResult
import org.json.JSONObject

internal fun ChannelResult<JSONObject>.pairWithFalse() = false to getOrNull()
