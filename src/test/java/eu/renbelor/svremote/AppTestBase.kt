/*
 * Gives each UI test its own MainActivity, launched after DeviceIdentityStore's control_plane_urls
 * setting is written with ControlPlaneStandIn's url, so requests go there instead of BuildConfig's
 * servers. activity, viewModel and state are looked up again on every access, so they follow a
 * relaunch. waitUntil, click, type and the pairing and connect helpers are how the tests drive the
 * screen. They advance Robolectric's main looper and let Compose go idle before state is read.
 */
package eu.renbelor.svremote

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.renbelor.svremote.stubs.ControlPlaneStandIn
import eu.renbelor.svremote.stubs.WindowsTargetStandIn
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity in Robolectric, pointed at the control-plane stand-in through
 * DeviceIdentityStore's control_plane_urls setting.
 */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var controlPlane: ControlPlaneStandIn
    lateinit var scenario: ActivityScenario<MainActivity>
    val activity: MainActivity get() {
        lateinit var current: MainActivity
        // onActivity runs the block on the main thread before it returns, so current is set by the
        // next line.
        scenario.onActivity { current = it }
        return current
    }
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * While the activity lives, ViewModelProvider returns its existing MainViewModel rather than
     * making a new one.
     */
    val viewModel: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
    val state: MainUiState get() = viewModel.state.value

    @Before
    fun pointAtStandIn() {
        controlPlane = ControlPlaneStandIn()
        // The setting is written before the first launch so the store's first read already sees
        // the url.
        context.getSharedPreferences(DeviceIdentityStore.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(DeviceIdentityStore.KEY_CONTROL_PLANE_URLS, controlPlane.url).commit()
        launch()
    }

    fun launch() {
        // Robolectric makes a new Application for each test; lifecycle's factory would keep the first.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stopStandIn() {
        scenario.close()
        controlPlane.close()
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        var waited = 0L
        while (true) {
            // Each pass moves the looper clock 50 ms so delayed main-thread work runs. The timeout
            // counts only the 10 ms real sleeps, so the default 20 000 allows 2 000 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(10)
            waited += 10
            // The failure message includes the whole state, to show what was reached instead.
            check(waited < timeoutMs) { "timed out; state: $state" }
        }
    }

    fun click(text: String, index: Int = 0) {
        // index chooses among nodes with the same text. Scrolling first makes a node below the
        // fold clickable.
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) {
        // The field is found by its label text. Replacement overwrites any value typed earlier.
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)
    }

    fun acceptAndRegister(name: String = "Support phone") {
        click("Accept and continue")
        type("Device name", name)
        click("Register")
        // Registration counts as done only once the id is set and the tree refresh that follows
        // has reported.
        waitUntil { state.deviceId != null && state.statusMessage == "Connection tree updated" }
    }

    fun pairWith(target: WindowsTargetStandIn) {
        type("8-digit one-time code (not device ID)", target.createPairingCode())
        click("Pair")
        waitUntil { state.addressBook.devices.any { it.publicId == target.deviceId } }
    }

    /** Selects the target in the tree, asks for input when told, connects and waits for a frame. */
    fun connectTo(target: WindowsTargetStandIn, requestInput: Boolean = false) {
        pairWith(target)
        click("Windows test target · windows · online")
        // onNode needs exactly one toggleable node on screen, and here that node is the input
        // request switch.
        if (requestInput) compose.onNode(isToggleable()).performScrollTo().performClick()
        click("Connect")
        // A decoded remote bitmap is the sign that the session is up and a frame arrived.
        waitUntil { state.remoteBitmap != null }
    }
}
