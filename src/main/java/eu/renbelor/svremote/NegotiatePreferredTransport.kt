/*
 * Negotiates directly and passes only the application context. Unlike negotiatePreferred, it
 * applies no overall timeout and sends no fallback signal, so failures propagate to the caller.
 */
package eu.renbelor.svremote

import android.content.Context

internal suspend fun negotiatePreferredTransport(
    context: Context,
    signaling: JsonSocket,
    turnCredential: TurnCredential,
    role: WebRtcRole
): WebRtcDataTransport = WebRtcDataTransport.negotiate(
    context.applicationContext,
    signaling,
    turnCredential,
    role
)
