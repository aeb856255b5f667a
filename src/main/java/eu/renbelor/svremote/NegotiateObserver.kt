/*
 * Bridges peer-connection callbacks to two deferreds. ICE gathering reaching COMPLETE completes
 * gatheringComplete, and a data channel opened by the remote side completes remoteDataChannel.
 * Every other callback is ignored. A deferred completes only once, so repeated events after the
 * first have no effect.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

private class NegotiateObserver(
    private val gatheringComplete: CompletableDeferred<Unit>,
    private val remoteDataChannel: CompletableDeferred<DataChannel>
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        if (state == PeerConnection.IceGatheringState.COMPLETE) gatheringComplete.complete(Unit)
    }
    override fun onIceCandidate(candidate: IceCandidate) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    /**
     * Only the first remote channel is kept; later ones are neither stored nor closed here.
     */
    override fun onDataChannel(channel: DataChannel) { remoteDataChannel.complete(channel) }
    override fun onRenegotiationNeeded() = Unit
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit
}
