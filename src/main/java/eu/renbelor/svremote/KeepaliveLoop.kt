package eu.renbelor.svremote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.keepaliveLoop(socket: JsonSocket) {
    // Same value as CONTROLLER_KEEPALIVE_SEQUENCE_BASE; one keepalive per 3 seconds until the
    // scope is cancelled.
    var sequence = 9_000_000_000_000_000L
    while (isActive) {
        socket.send(controllerKeepalive(sequence))
        sequence += 1
        delay(3_000L)
    }
}
