/*
 * Tests the availability switch from click to control-plane presence, and the four legal links.
 * Robolectric records started services without running them, so startRequestedService takes the
 * recorded intent and builds AvailabilityService from it. Stopping is checked through the recorded
 * stop request and an explicit destroy. The notification permission is granted or denied at the
 * start of each availability test, and without it the app starts no service.
 */
package eu.renbelor.svremote

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import eu.renbelor.svremote.stubs.WindowsTargetStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AvailabilityAndLinksTest : AppTestBase() {
    private val application get() = context as Application

    /** The host's part: Robolectric builds the service that the app started. */
    private fun startRequestedService(): ServiceController<AvailabilityService> {
        // nextStartedService takes the intent off Robolectric's queue, so the next call sees the
        // next start.
        val intent = shadowOf(application).nextStartedService
        assertEquals("eu.renbelor.svremote.action.AVAILABILITY_START", intent.action)
        // create and then startCommand run onCreate and onStartCommand with flags 0 and start id
        // 1, which opens the presence socket.
        return Robolectric.buildService(AvailabilityService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun availabilityKeepsTheDevicePresentUntilStopped(): Unit = WindowsTargetStandIn(controlPlane.url).use { target ->
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        acceptAndRegister()
        pairWith(target)
        val deviceId = state.deviceId!!
        click("Available for support")
        val service = startRequestedService()
        // This waits on the control plane's view of presence, which appears only once the socket
        // is open.
        waitUntil { controlPlane.isPresent(deviceId) }
        compose.onNodeWithText("Stop availability").assertExists()
        assertTrue(AvailabilityService.isMarkedAvailable(context))
        assertEquals("Available for support", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        // The paired target's own address book lists this device as online, so presence is visible
        // to other devices.
        val app = target.addressBook().getJSONArray("devices").getJSONObject(0)
        assertEquals(deviceId, app.getString("public_id"))
        assertTrue(app.getBoolean("online"))

        click("Stop availability")
        assertEquals(AvailabilityService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        // The app only requests the stop. destroy must be called here so that onDestroy closes the
        // socket and clears the mark.
        service.destroy()
        waitUntil { !controlPlane.isPresent(deviceId) }
        compose.onNodeWithText("Available for support").assertExists()
        assertFalse(AvailabilityService.isMarkedAvailable(context))
    }

    @Test
    fun availabilityEndsWhenPresenceCannotOpen() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Available for support")
        val service = startRequestedService()
        // No device is registered in this test, so opening presence fails, and the job's catch
        // clears the mark and stops the service.
        waitUntil { shadowOf(service.get()).isStoppedBySelf }
        compose.onNodeWithText("Available for support").assertExists()
        assertFalse(AvailabilityService.isMarkedAvailable(context))
    }

    @Test
    fun availabilityStaysOffWithoutNotificationPermission() {
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Available for support")
        // With the permission denied, the click starts no service and the button keeps its label.
        assertNull(shadowOf(application).nextStartedService)
        compose.onNodeWithText("Available for support").assertExists()
    }

    @Test
    fun linksOpenTheirAddresses() {
        click("Accept and continue")
        for ((label, url) in listOf(
            "Terms" to LegalInfo.TERMS_URL,
            "Privacy" to LegalInfo.PRIVACY_URL,
            "Security" to LegalInfo.SECURITY_URL,
            "Support" to LegalInfo.SUPPORT_URL,
        )) {
            click(label)
            // nextStartedActivity is consumed on each read, so each loop pass checks the intent
            // its own click produced.
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
    }
}
