/*
 * Checks the first screen of a fresh start and that registration is refused until the current
 * pilot terms are accepted.
 */
package eu.renbelor.svremote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import eu.renbelor.svremote.stubs.WindowsTargetStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    @Test
    fun startsWithTheLegalNotice(): Unit = WindowsTargetStandIn(controlPlane.url).use {
        compose.onNodeWithText("Protected identity ready").assertIsDisplayed()
        compose.onNodeWithText("Pilot terms ${LegalInfo.VERSION}").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Accept and continue").performScrollTo().assertIsDisplayed()
        // Prints the whole semantics tree to the test output. It asserts nothing.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }

    @Test
    fun registerIsRefusedUntilTheTermsAreAccepted() {
        // Before acceptance, Register only sets errorMessage. waitUntil is needed because the
        // refusal arrives through the state flow.
        click("Register")
        waitUntil { state.errorMessage != null }
        assertEquals("Accept the current B2B pilot terms first", state.errorMessage)

        acceptAndRegister()
        // After registration the id shown on screen and the one in state are the same value.
        compose.onNodeWithText("This device: ${state.deviceId}").assertIsDisplayed()
        assertNotNull(state.deviceId)
    }
}
