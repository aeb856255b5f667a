package eu.renbelor.svremote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.keepaliveLoop(socket: JsonSocket) {
    // One keepalive per 3 seconds until the scope is cancelled.
    var sequence = CONTROLLER_KEEPALIVE_SEQUENCE_BASE
    while (isActive) {
        socket.send(controllerKeepalive(sequence))
        sequence += 1
        delay(CONTROLLER_KEEPALIVE_INTERVAL_MS)
    }
}
