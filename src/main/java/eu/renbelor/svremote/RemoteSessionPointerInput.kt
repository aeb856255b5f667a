package eu.renbelor.svremote

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Forwards a single-pointer press and drag to the remote session. Positions are mapped through
 * [normalizeRemotePointer], and the primary button is held until the pointer is lifted or lost. */
internal suspend fun AwaitPointerEventScope.remoteSessionPointerInput(remoteFrame: Bitmap, viewModel: MainViewModel) {
  // Set only after the press is sent, so the finally block never releases a button that was not
  // pressed.
  var pressed = false
  try {
    // Reacts to the down even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = normalizeRemotePointer(
      down.position.x, down.position.y,
      remoteFrame.width, remoteFrame.height,
      size.width.toFloat(), size.height.toFloat(),
    ) ?: return

    down.consume()
    viewModel.sendPointerMove(start.first, start.second)
    viewModel.sendPrimaryButton(pressed = true)
    pressed = true

    while (true) {
      val event = awaitPointerEvent()
      // The tracked pointer dropped out of the event, so the gesture ends and the button is
      // released.
      val change = event.changes.firstOrNull { it.id == down.id } ?: break
      normalizeRemotePointer(
        change.position.x, change.position.y,
        remoteFrame.width, remoteFrame.height,
        size.width.toFloat(), size.height.toFloat(),
      )?.let { viewModel.sendPointerMove(it.first, it.second) }
      change.consume()
      // The lift position is forwarded before the release.
      if (!change.pressed) break
    }
  } finally {
    // Runs on cancellation too, so the remote button is never left held.
    if (pressed) viewModel.sendPrimaryButton(pressed = false)
  }
}
