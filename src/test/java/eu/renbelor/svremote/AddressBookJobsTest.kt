/*
 * Drives MainActivity through AppTestBase's helpers against ControlPlaneStandIn, and uses a
 * WindowsTargetStandIn as the other device wherever pairing is needed. Each step waits on a field
 * of MainUiState rather than on a fixed delay, then checks what the screen shows for the resulting
 * address book.
 */
package eu.renbelor.svremote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import eu.renbelor.svremote.stubs.WindowsTargetStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registration, refresh, pairing both ways, folders and moves, from the main screen. */
@RunWith(RobolectricTestRunner::class)
class AddressBookJobsTest : AppTestBase() {
    @Test
    fun registeredIdentityAndAcceptanceSurviveANewActivity() {
        acceptAndRegister()
        val deviceId = state.deviceId
        // Closing and relaunching builds a new activity and view model, so the id and the legal
        // acceptance can only come from storage.
        scenario.close()
        launch()
        assertEquals(deviceId, state.deviceId)
        assertTrue(state.hasAcceptedLegal)
        // A successful refresh after the relaunch shows the restored identity still works with the
        // control plane.
        click("Refresh")
        waitUntil { state.statusMessage == "Connection tree updated" }
        assertNull(state.errorMessage)
    }

    @Test
    fun refreshShowsADeviceThatPairedWithThisOne(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        acceptAndRegister()
        click("Show pairing code")
        waitUntil { state.pairingCode != null }
        compose.onNodeWithText("Pairing code: ${state.pairingCode}").assertIsDisplayed()
        // The target claims the code this device displayed, so the pairing is made from the other
        // side, and a refresh is needed before it appears here.
        target.claimPairing(state.pairingCode!!)
        click("Refresh")
        waitUntil { state.addressBook.devices.isNotEmpty() }
        compose.onNodeWithText("Windows test target · windows · online").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun pairsByTheTargetsCodeAndRefusesADeviceId(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        acceptAndRegister()
        // A device id typed into the code field is refused locally with PAIRING_CODE_HELP. The
        // status message is still the one left by registration.
        type("8-digit one-time code (not device ID)", target.deviceId)
        click("Pair")
        compose.onNodeWithText(PAIRING_CODE_HELP).performScrollTo().assertIsDisplayed()
        assertEquals("Connection tree updated", state.statusMessage)

        pairWith(target)
        assertEquals("Connection tree updated", state.statusMessage)
        compose.onNodeWithText("Windows test target · windows · online").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun createsNestedFoldersAndMovesADeviceWithAnAlias(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        acceptAndRegister()
        pairWith(target)
        type("New folder under selected folder", "Office")
        click("Create folder")
        waitUntil { state.addressBook.groups.size == 1 }
        // Selecting Office makes it the parent of the next folder created.
        click("Folder: Office")
        type("New folder under selected folder", "Floor 2")
        click("Create folder")
        waitUntil { state.addressBook.groups.size == 2 }
        val office = state.addressBook.groups.single { it.name == "Office" }
        assertEquals(office.id, state.addressBook.groups.single { it.name == "Floor 2" }.parentGroupId)

        // Office is still the selected folder, so the move puts the device there, and the alias is
        // saved in the same step.
        click("Windows test target · windows · online")
        type("Local alias", "Reception PC")
        click("Move to selected folder")
        waitUntil { state.addressBook.devices.single().groupId == office.id }
        assertEquals("Reception PC", state.addressBook.devices.single().alias)
        compose.onNodeWithText("Reception PC · windows · online").performScrollTo().assertIsDisplayed()

        // Move to root sets groupId back to null. Clicking the root entry afterwards clears the
        // folder selection.
        click("Move to root")
        waitUntil { state.addressBook.devices.single().groupId == null }
        click("All devices (root)")
        assertNull(state.selectedGroupId)
    }
}
