/*
 * Suspends until a data channel is supplied to the deferred, then returns it or rethrows its
 * failure.
 */
package eu.renbelor.svremote

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.DataChannel

private suspend fun awaitRemoteDataChannel(remoteDataChannel: CompletableDeferred<DataChannel>): DataChannel = remoteDataChannel.await()
