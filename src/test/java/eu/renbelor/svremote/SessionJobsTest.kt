/*
 * Runs encrypted sessions from the app's UI and view model against a WindowsTargetStandIn that
 * shares the control plane from AppTestBase. Each test opens a target with use, so it is closed at
 * the end even when an assertion fails. The test then calls acceptAndRegister and connectTo,
 * drives buttons, touch or the view model, and checks two things: the app state, and the input
 * events the target decrypted and recorded.
 */
package eu.renbelor.svremote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import eu.renbelor.svremote.stubs.WindowsTargetStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Encrypted sessions against the Windows target stand-in: frames, monitors, input and stop. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest : AppTestBase() {
    /**
     * Turns each recorded event into one comparable string: the kind, plus the pressed flag for
     * buttons, the virtual key and pressed flag for keys, or the text itself. For example, an
     * Enter press becomes "key:13:true", and a move stays "pointer_move".
     */
    private fun WindowsTargetStandIn.kinds() = events.map { event ->
        event.getString("kind") + when (event.getString("kind")) {
            "pointer_button" -> ":" + event.getBoolean("pressed")
            "key" -> ":" + event.getInt("virtual_key") + ":" + event.getBoolean("pressed")
            "text" -> ":" + event.getString("text")
            else -> ""
        }
    }

    @Test
    fun connectShowsFramesSwitchesMonitorsAndStops(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        acceptAndRegister()
        connectTo(target)
        assertEquals("ACTIVE SCREEN ONLY — E2E relay", state.statusMessage)
        // The target's first monitor is 32 pixels wide and filled with the RGBA bytes 20 60 C0 FF.
        // Those read back as the ARGB int 0xFF2060C0, so the frame arrived decrypted, decompressed
        // and with its channels in order.
        assertEquals(32, state.remoteBitmap!!.width)
        assertEquals(0xFF2060C0.toInt(), state.remoteBitmap!!.getPixel(0, 0))
        compose.onNodeWithText("Monitor 1 of 2").performScrollTo().assertIsDisplayed()
        compose.onNodeWithContentDescription("Remote screen").assertExists()

        // Next sends a select_monitor event, and the target answers with a frame of its
        // 24-pixel-wide second monitor.
        click("Next")
        waitUntil { state.remoteMonitorIndex == 1 }
        assertEquals(24, state.remoteBitmap!!.width)
        compose.onNodeWithText("Monitor 2 of 2").performScrollTo().assertIsDisplayed()
        click("Previous")
        waitUntil { state.remoteMonitorIndex == 0 }

        click("Stop", index = 1)
        waitUntil { !state.activeSession && state.statusMessage == "Connection tree updated" }
        // Stopping clears the picture without leaving an error behind.
        assertEquals(null, state.remoteBitmap)
        assertEquals(null, state.errorMessage)
    }

    @Test
    fun pointerTextAndKeysReachTheTargetWhenGranted(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        acceptAndRegister()
        // The target is built with input allowed, so it adds remote_input to its grant when the
        // app asks for it.
        connectTo(target, requestInput = true)
        assertTrue(state.inputGranted)
        compose.onNodeWithContentDescription("Remote screen").performScrollTo().performTouchInput {
            down(center)
            moveBy(Offset(10f, 0f))
            up()
        }
        type("Remote text", "héllo")
        click("Type")
        click("Enter")
        click("Backspace")
        // Text and Enter and Backspace, each pressed and released, make five events after the
        // drag, which gives at least a move, a press and a release.
        waitUntil { target.events.size >= 9 }
        val kinds = target.kinds()
        assertEquals("pointer_move", kinds.first())
        assertEquals("pointer_button:true", kinds[1])
        // Everything between the press and the release must be a move. If no release was recorded,
        // indexOf gives -1 and subList throws, so the test fails.
        assertTrue(kinds.subList(2, kinds.indexOf("pointer_button:false")).all { it == "pointer_move" })
        assertEquals(
            listOf("text:héllo", "key:13:true", "key:13:false", "key:8:true", "key:8:false"),
            kinds.takeLast(5)
        )
    }

    @Test
    fun inputRulesClampTruncateAndFilterKeys(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        acceptAndRegister()
        connectTo(target, requestInput = true)
        compose.runOnIdle {
            // Coordinates are clamped to 0..1 and scaled to 0..65535. For example, -0.5 gives 0,
            // 1.5 gives 65535, 0.5 gives 32768 and 0.25 gives 16384.
            viewModel.sendPointerMove(-0.5f, 1.5f)
            viewModel.sendPointerMove(0.5f, 0.25f)
            // Text made only of NUL characters sends nothing, since only five events arrive in
            // all.
            viewModel.sendText("\u0000".repeat(3))
            // The NUL is dropped and the 70 emoji are cut to 64, with no half surrogate pair left,
            // as the assertion below shows.
            viewModel.sendText("\uD83D\uDE00".repeat(70) + "\u0000")
            // Key 65 is filtered out and only 27 reaches the target, as a press and a release.
            viewModel.sendSafeKey(65)
            viewModel.sendSafeKey(27)
            // With two monitors, index 2 is out of range, and no select_monitor event appears
            // among the five.
            viewModel.selectRemoteMonitor(2)
        }
        waitUntil { target.events.size >= 5 }
        // The pause gives late events time to arrive, so the exact count of five shows nothing
        // more was sent.
        Thread.sleep(300)
        val events = target.events.map(JSONObject::toString)
        assertEquals(5, events.size)
        assertEquals("""{"kind":"pointer_move","x":0,"y":65535}""", events[0])
        assertEquals("""{"kind":"pointer_move","x":32768,"y":16384}""", events[1])
        assertEquals("\uD83D\uDE00".repeat(64), target.events[2].getString("text"))
        assertEquals(listOf("key:27:true", "key:27:false"), target.kinds().drop(3))
    }

    @Test
    fun nothingIsSentWhenInputWasNotGranted(): Unit = WindowsTargetStandIn(controlPlane.url, allowInput = false).use { target ->
        acceptAndRegister()
        connectTo(target, requestInput = true)
        assertFalse(state.inputGranted)
        assertEquals("ACTIVE SCREEN ONLY — E2E relay", state.statusMessage)
        compose.onNodeWithText("Remote text").assertDoesNotExist()
        compose.onNodeWithContentDescription("Remote screen").performScrollTo().performTouchInput { down(center); up() }
        compose.runOnIdle {
            viewModel.sendText("typed")
            viewModel.sendSafeKey(13)
            viewModel.selectRemoteMonitor(1)
        }
        // Monitor selection still reaches the target without an input grant. The tap, text and key
        // are the events that are dropped.
        waitUntil { target.monitorIndex == 1 }
        assertEquals(listOf("select_monitor"), target.kinds())
    }
}
