/*
 * Adapts a data channel's callbacks to coroutine primitives. When the channel reaches OPEN, the
 * opened deferred completes. Each message within the size limit that parses as JSON is pushed to
 * the incoming channel. Closing, closure, an oversized message or unparseable text ends the
 * incoming stream, and the last two pass the error as the cause.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import org.webrtc.DataChannel
import kotlin.text.Charsets

private class DataChannelObserver(
    private val channel: DataChannel,
    private val opened: CompletableDeferred<Unit>,
    private val incoming: Channel<JSONObject>
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previousAmount: Long) = Unit

    override fun onStateChange() {
        when (channel.state()) {
            // A repeated OPEN is harmless, because complete on an already completed deferred has
            // no effect.
            DataChannel.State.OPEN -> opened.complete(Unit)
            DataChannel.State.CLOSING, DataChannel.State.CLOSED -> incoming.close()
            else -> Unit
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Messages above 1 MiB are rejected and end the incoming stream.
        if (buffer.data.remaining() > 1_048_576) {
            incoming.close(IllegalArgumentException("oversized WebRTC message"))
            return
        }
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        // A parse failure closes the stream with the parse exception, so the receiver sees it
        // thrown from receive. The result of trySend is ignored, so messages that arrive after
        // closing are dropped.
        runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }
            .onSuccess { incoming.trySend(it) }
            .onFailure { incoming.close(it) }
    }
}
