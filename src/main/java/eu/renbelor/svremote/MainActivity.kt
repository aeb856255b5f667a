package eu.renbelor.svremote

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Compose state, so the screen redraws when the receiver or onStart changes it.
     */
    private var availabilityEnabled by mutableStateOf(false)

    private val availabilityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only this action updates the state. An intent without the extra counts as inactive.
            if (intent != null && intent.action == "eu.renbelor.svremote.action.AVAILABILITY_STATE_CHANGED") {
                availabilityEnabled = intent.getBooleanExtra("availability_active", false)
            }
        }
    }
    private var availabilityReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light bars give dark status and navigation icons.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The launcher is remembered so it survives recomposition. If permission is
                    // denied, availability stays off.
                    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                        if (granted) {
                            startAvailability()
                        }
                    }

                    SvRemoteScreen(
                        viewModel = viewModel,
                        availabilityEnabled = availabilityEnabled,
                        onEnableAvailability = {
                            // The foreground service notification needs this permission on Android 13+
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                startAvailability()
                            }
                        },
                        onDisableAvailability = {
                            stopService(Intent(this, AvailabilityService::class.java))
                        },
                        onOpenUrl = { url ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    )
                }
            }
        }
    }

    private fun startAvailability() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, AvailabilityService::class.java).setAction("eu.renbelor.svremote.action.AVAILABILITY_START")
        )
    }

    override fun onStart() {
        super.onStart()
        // Not exported, so only broadcasts from this app reach the receiver. It is registered in
        // onStart and removed in onStop, so updates arrive only while the activity is visible.
        ContextCompat.registerReceiver(
            this,
            availabilityReceiver,
            IntentFilter("eu.renbelor.svremote.action.AVAILABILITY_STATE_CHANGED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        availabilityReceiverRegistered = true
        // Register first, then read the stored state, so a change between the two steps is still
        // caught; broadcasts sent while the activity was stopped were never received.
        availabilityEnabled = AvailabilityService.isMarkedAvailable(this)
    }

    override fun onStop() {
        // The flag stops a second unregister, which would throw IllegalArgumentException.
        if (availabilityReceiverRegistered) {
            unregisterReceiver(availabilityReceiver)
            availabilityReceiverRegistered = false
        }
        super.onStop()
    }
}
