/*
 * Sets up a WebRTC peer connection and one data channel for either role, swapping offer and answer
 * over a JSON signaling socket, and returns a WebRtcDataTransport that wraps them. The offerer
 * creates the channel itself, while the answerer waits for the remote one through the connection
 * observer. Each side waits for ICE gathering to complete before sending its description, so
 * candidates travel inside the description and onIceCandidate ignores them. Incoming channel
 * messages are parsed as JSON and queued for the transport, and on any failure everything created
 * so far is closed and disposed before the error is rethrown.
 */
package eu.renbelor.svremote

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

internal suspend fun negotiate(
    context: Context,
    credential: TurnCredential,
    role: WebRtcRole,
    signaling: JsonSocket,
): WebRtcDataTransport {
    WebRtcDataTransport.initialize(context)
    val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    // Declared outside the try so the catch block can release whichever of the two was created
    // before the failure.
    var pc: PeerConnection? = null
    var dc: DataChannel? = null
    try {
        val localCandidates = CompletableDeferred<Unit>()
        val createdDataChannel = CompletableDeferred<DataChannel>()
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                // A failed or closed ICE connection fails the gathering wait at once, so the
                // caller gets an error instead of waiting out CONNECT_TIMEOUT_MS.
                if (newState == PeerConnection.IceConnectionState.FAILED ||
                    newState == PeerConnection.IceConnectionState.CLOSED
                ) {
                    if (!localCandidates.isCompleted) {
                        localCandidates.completeExceptionally(
                            IllegalStateException("Android WebRTC ICE failed before gathering completed")
                        )
                    }
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                // This signals that the local description now holds every gathered candidate,
                // which is when it is safe to send.
                if (newState == PeerConnection.IceGatheringState.COMPLETE &&
                    !localCandidates.isCompleted
                ) {
                    localCandidates.complete(Unit)
                }
            }

            override fun onIceCandidate(candidate: IceCandidate) = Unit

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit

            // The answerer receives the offerer's data channel here.
            override fun onDataChannel(channel: DataChannel) {
                // Only the first channel announced by the remote peer is kept.
                if (!createdDataChannel.isCompleted) {
                    createdDataChannel.complete(channel)
                }
            }

            override fun onRenegotiationNeeded() = Unit
        }
        val rtcConfig = PeerConnection.RTCConfiguration(
            WebRtcDataTransport.buildIceServers(credential)
        ).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With GATHER_ONCE, gathering ends and COMPLETE is reported, which both roles wait for
            // before sending.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            iceTransportsType = PeerConnection.IceTransportsType.ALL
        }
        val connection = requireNotNull(factory.createPeerConnection(rtcConfig, observer)) {
            "Android WebRTC could not create a peer connection"
        }
        pc = connection
        val channel = when (role) {
            WebRtcRole.OFFERER -> {
                val created = requireNotNull(
                    connection.createDataChannel(
                        "sv_remote.e2e.screen.v1",
                        DataChannel.Init(),
                    )
                ) {
                    "Android WebRTC could not create a data channel"
                }
                val offer = with(WebRtcDataTransport) { connection.createDescription(true) }
                with(WebRtcDataTransport) { connection.setLocalDescription(offer) }
                withTimeout(CONNECT_TIMEOUT_MS) {
                    localCandidates.await()
                }
                // The description is read again from the connection here, rather than reusing the
                // offer, so that it includes the candidates gathered since it was set.
                WebRtcDataTransport.sendDescription(
                    signaling,
                    "webrtc.offer",
                    requireNotNull(connection.localDescription),
                )
                val answer = WebRtcDataTransport.awaitDescription(
                    signaling,
                    "webrtc.answer",
                )
                with(WebRtcDataTransport) { connection.setRemoteDescription(answer) }
                // The offerer returns its channel without waiting for the peer, and the open wait
                // below covers it.
                created
            }
            WebRtcRole.ANSWERER -> {
                val offer = WebRtcDataTransport.awaitDescription(
                    signaling,
                    "webrtc.offer",
                )
                with(WebRtcDataTransport) { connection.setRemoteDescription(offer) }
                val answer = with(WebRtcDataTransport) { connection.createDescription(false) }
                with(WebRtcDataTransport) { connection.setLocalDescription(answer) }
                withTimeout(CONNECT_TIMEOUT_MS) {
                    localCandidates.await()
                }
                WebRtcDataTransport.sendDescription(
                    signaling,
                    "webrtc.answer",
                    requireNotNull(connection.localDescription),
                )
                // The remote channel only arrives after the peers connect, so this wait gets the
                // longer timeout.
                withTimeout(OPEN_TIMEOUT_MS) {
                    createdDataChannel.await()
                }
            }
        }
        dc = channel
        // An unlimited buffer lets trySend always succeed while the channel is open, so no message
        // of the reliable stream is dropped before it is read.
        val channelEvents = Channel<JSONObject>(Channel.UNLIMITED)
        val opened = CompletableDeferred<Unit>()
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit

            override fun onStateChange() {
                when (channel.state()) {
                    DataChannel.State.OPEN -> opened.complete(Unit)
                    // Closing the queue lets the reader see the end of the stream when the channel
                    // closes.
                    DataChannel.State.CLOSED -> channelEvents.close()
                    else -> Unit
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                // Messages that are not valid JSON text are dropped without notice.
                runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.onSuccess { channelEvents.trySend(it) }
            }
        })
        // The channel may have opened before the observer was registered, so no state change would
        // be reported for it. Completing twice is harmless, because the second call returns false.
        if (channel.state() == DataChannel.State.OPEN) {
            opened.complete(Unit)
        }
        withTimeout(OPEN_TIMEOUT_MS) {
            opened.await()
        }
        return WebRtcDataTransport(factory, connection, channel, channelEvents)
    } catch (error: Throwable) {
        // Each release is wrapped on its own, so one failing step does not skip the rest or hide
        // the original error. Catching Throwable also covers timeouts and cancellation.
        runCatching { dc?.close() }
        runCatching { dc?.dispose() }
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        runCatching { factory.dispose() }
        throw error
    }
}

/**
 * With these values, gathering waits up to 10 seconds, and the channel's arrival and its opening
 * each wait up to 20 seconds.
 */
private const val CONNECT_TIMEOUT_MS = 10_000L
private const val OPEN_TIMEOUT_MS = 20_000L
