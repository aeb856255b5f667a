/*
 * Runs the remote-support app's single screen and keeps it in step with the availability
 * foreground service. The activity starts or stops AvailabilityService and learns its state from
 * in-app broadcasts, which are only listened for between onStart and onStop; onStart also reads
 * the stored state to cover changes made while stopped. SvRemoteScreen collects MainViewModel
 * state and sends each user action back to the view model, so the screen itself keeps only
 * text-field contents and the pairing error flag. ConnectionTree turns the flat group and device
 * lists into an indented tree, and RemoteScreen draws the remote frame in a fitted viewport while
 * sending pointer gestures to the view model.
 */
package eu.renbelor.svremote

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Held as Compose state so that a write from the receiver or from onStart recomposes the
     * availability button; only those two places write it, so pressing start or stop changes the
     * button only once the service broadcasts its new state.
     */
    private var availabilityEnabled by mutableStateOf(false)

    private val availabilityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions are ignored, and a missing EXTRA_ACTIVE counts as not available.
            if (intent != null && intent.action == AvailabilityService.ACTION_STATE_CHANGED) {
                availabilityEnabled = intent.getBooleanExtra(AvailabilityService.EXTRA_ACTIVE, false)
            }
        }
    }
    /**
     * Lets onStop unregister only after a matching registration, because unregisterReceiver throws
     * for a receiver that is not registered.
     */
    private var availabilityReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light system bars get dark icons, which suits the default light Material surface.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // A denied permission does nothing, so availability stays off until the user
                    // tries again.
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

    /**
     * The ACTION_START action tells the service to begin; startForegroundService is required
     * because the service runs in the foreground.
     */
    private fun startAvailability() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, AvailabilityService::class.java).setAction(AvailabilityService.ACTION_START)
        )
    }

    override fun onStart() {
        super.onStart()
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(
            this,
            availabilityReceiver,
            IntentFilter(AvailabilityService.ACTION_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        availabilityReceiverRegistered = true
        // Broadcasts sent while the activity was stopped were missed, so the stored flag is read
        // again on each start.
        availabilityEnabled = AvailabilityService.isMarkedAvailable(this)
    }

    override fun onStop() {
        if (availabilityReceiverRegistered) {
            unregisterReceiver(availabilityReceiver)
            availabilityReceiverRegistered = false
        }
        super.onStop()
    }
}

/**
 * The whole app on one scrolling screen: status, registration, pairing, the connection tree,
 * folders, links, the remote session and, until accepted, the pilot terms.
 */
@Composable
internal fun SvRemoteScreen(
    viewModel: MainViewModel,
    availabilityEnabled: Boolean,
    onEnableAvailability: () -> Unit,
    onDisableAvailability: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val labels = ComposableSingletonsMainActivity
    // rememberSaveable uses registrationName only on first composition; later changes to that
    // state do not overwrite what the user typed.
    var deviceName by rememberSaveable { mutableStateOf(state.registrationName) }
    var pairingInput by rememberSaveable { mutableStateOf("") }
    // True after a rejected attempt and cleared by any edit, so the help text shows only for the
    // input that failed.
    var pairingRefused by rememberSaveable { mutableStateOf(false) }
    var folderName by rememberSaveable { mutableStateOf("") }
    var alias by rememberSaveable { mutableStateOf("") }
    var remoteText by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = state.statusMessage, style = MaterialTheme.typography.titleMedium)
        state.errorMessage?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        state.deviceId?.let { Text(text = "This device: $it") }

        OutlinedTextField(value = deviceName, onValueChange = { deviceName = it }, label = labels.deviceName, singleLine = true)
        Button(onClick = { viewModel.register(deviceName) }, content = labels.register)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // labels supplies the label and content lambdas; the casts pass view-model functions
            // as plain click callbacks.
            Button(onClick = CreatePairingCodeReference(viewModel) as () -> Unit, content = labels.showPairingCode)
            Button(onClick = RefreshReference(viewModel) as () -> Unit, content = labels.refresh)
        }
        state.pairingCode?.let { Text(text = "Pairing code: $it", style = MaterialTheme.typography.headlineSmall) }
        if (availabilityEnabled) {
            Button(onClick = onDisableAvailability, content = labels.stopAvailability)
        } else {
            Button(onClick = onEnableAvailability, content = labels.availableForSupport)
        }

        OutlinedTextField(
            value = pairingInput,
            onValueChange = { pairingInput = it; pairingRefused = false },
            label = labels.eightDigitCode,
            singleLine = true
        )
        // normalizePairingCode returns null when it rejects the input; only a non-null code
        // reaches claimPairing.
        Button(onClick = {
            val code = normalizePairingCode(pairingInput)
            pairingRefused = code == null
            if (code != null) viewModel.claimPairing(code)
        }, content = labels.pair)
        if (pairingRefused) Text(text = PAIRING_CODE_HELP, color = MaterialTheme.colorScheme.error)

        // Selecting a group and selecting a device are separate callbacks, so a folder and a
        // device can be selected together.
        ConnectionTree(state, SelectGroupReference(viewModel) as (String?) -> Unit, SelectDeviceReference(viewModel) as (String) -> Unit)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = state.requestRemoteInput, onCheckedChange = SetRequestRemoteInputReference(viewModel) as (Boolean) -> Unit)
            Text(text = "Request remote input (Windows)", modifier = Modifier.padding(start = 8.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = ConnectSelectedReference(viewModel) as () -> Unit) { Text(text = "Connect") }
            Button(onClick = StopSessionReference(viewModel) as () -> Unit, content = labels.stopRemote)
        }

        OutlinedTextField(value = folderName, onValueChange = { folderName = it }, label = labels.newFolderUnderSelected, singleLine = true)
        Button(onClick = { viewModel.createGroup(folderName) }, content = labels.createFolder)
        OutlinedTextField(value = alias, onValueChange = { alias = it }, label = labels.localAlias, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons send the current alias text; the first passes null as the target group
            // to move the device to the root.
            Button(onClick = { viewModel.moveSelectedDevice(null, alias) }, content = labels.moveToRoot)
            Button(onClick = { viewModel.moveSelectedDevice(state.selectedGroupId, alias) }, content = labels.moveToSelectedFolder)
        }

        Row {
            TextButton(onClick = { onOpenUrl(LegalInfo.TERMS_URL) }, content = labels.terms)
            TextButton(onClick = { onOpenUrl(LegalInfo.PRIVACY_URL) }, content = labels.privacy)
            TextButton(onClick = { onOpenUrl(LegalInfo.SECURITY_URL) }, content = labels.security)
            TextButton(onClick = { onOpenUrl(LegalInfo.SUPPORT_URL) }, content = labels.support)
        }

        // These session controls appear only while a session is active; the Stop button is shown
        // in addition to the one in the row above.
        if (state.activeSession) {
            Button(onClick = StopSessionReference(viewModel) as () -> Unit, content = labels.stopSession)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The index is zero-based and shown plus one; with index 0 and count 2 the label
                // reads "Monitor 1 of 2", and Previous asks for index -1, so the range check is
                // the view model's job.
                Button(onClick = { viewModel.selectRemoteMonitor(state.remoteMonitorIndex - 1) }, content = labels.previous)
                Text(text = "Monitor ${state.remoteMonitorIndex + 1} of ${state.remoteMonitorCount}")
                Button(onClick = { viewModel.selectRemoteMonitor(state.remoteMonitorIndex + 1) }, content = labels.next)
            }
            state.remoteBitmap?.let { RemoteScreen(it, viewModel) }
            // Typing and key buttons appear only once the remote side has granted input.
            if (state.inputGranted) {
                OutlinedTextField(value = remoteText, onValueChange = { remoteText = it }, label = labels.remoteText, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The field is cleared after sending so the same text is not sent twice by
                    // accident.
                    Button(onClick = { viewModel.sendText(remoteText); remoteText = "" }, content = labels.type)
                    // Enter and Backspace each send a fixed key code through sendSafeKey, not
                    // through sendText.
                    Button(onClick = { viewModel.sendSafeKey(13) }, content = labels.enter)
                    Button(onClick = { viewModel.sendSafeKey(8) }, content = labels.backspace)
                }
            }
        }

        // Shown at the bottom of the screen until acceptLegal sets hasAcceptedLegal.
        if (!state.hasAcceptedLegal) {
            Text(text = "Pilot terms ${LegalInfo.VERSION}", style = MaterialTheme.typography.titleMedium)
            Text(text = "Read the B2B terms and the privacy notice, then accept them to register, pair and connect.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { onOpenUrl(LegalInfo.TERMS_URL) }, content = labels.b2bTermsEula)
                TextButton(onClick = { onOpenUrl(LegalInfo.PRIVACY_URL) }, content = labels.privacyEula)
            }
            Button(onClick = viewModel::acceptLegal, content = labels.acceptAndContinue)
        }
    }
}

/**
 * Folders nested under their parents, each device under its folder; the selection is bold.
 */
@Composable
private fun ConnectionTree(state: MainUiState, onSelectGroup: (String?) -> Unit, onSelectDevice: (String) -> Unit) {
    val book = state.addressBook
    // An id with no match gives null, which the summary below shows as "root" or leaves out.
    val selectedGroup = book.groups.firstOrNull { it.id == state.selectedGroupId }
    val selectedDevice = book.devices.firstOrNull { it.publicId == state.selectedDeviceId }
    Text(text = "Connection tree", style = MaterialTheme.typography.titleMedium)
    // With group "Office" and a device whose alias is null and display name "PC1", this reads
    // "Selected: Office / PC1"; with nothing selected it reads "Selected: root".
    Text(
        text = "Selected: ${selectedGroup?.name ?: "root"}${selectedDevice?.let { " / ${it.alias ?: it.displayName}" }.orEmpty()}"
    )
    TreeEntry(text = "All devices (root)", depth = 0, selected = state.selectedGroupId == null) { onSelectGroup(null) }
    // Depth-first: each group is followed at once by its own subtree, and the devices of a level
    // come after all of its groups. With root group A holding group B and device d, the call
    // entries(null, 1) yields A at 1, B at 2, then d at 2.
    fun entries(parentId: String?, depth: Int): List<Triple<String, Int, Any>> =
        book.groups.filter { it.parentGroupId == parentId }.flatMap { listOf(Triple(it.id, depth, it as Any)) + entries(it.id, depth + 1) } +
            book.devices.filter { it.groupId == parentId }.map { Triple(it.publicId, depth, it as Any) }
    // The Any element of the triple is matched by type to pick how each row is labelled.
    entries(null, 1).forEach { (id, depth, entry) ->
        when (entry) {
            is AddressBookGroup -> TreeEntry("Folder: ${entry.name}", depth, id == state.selectedGroupId) { onSelectGroup(id) }
            is AddressBookDevice -> TreeEntry(
                "${entry.alias ?: entry.displayName} · ${entry.platform} · ${if (entry.online) "online" else "offline"}",
                depth,
                id == state.selectedDeviceId
            ) { onSelectDevice(id) }
        }
    }
}

@Composable
private fun TreeEntry(text: String, depth: Int, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = (depth * 16).dp, top = 4.dp, bottom = 4.dp)
    )
}

/**
 * The remote frame fitted to its box as fitRemoteViewport does; presses and drags go to the
 * target through remoteSessionPointerInput.
 */
@Composable
private fun RemoteScreen(frame: Bitmap, viewModel: MainViewModel) {
    // The gesture handler keeps running across new frames because pointerInput is keyed only on
    // the view model; currentFrame lets that running loop read the latest bitmap.
    val currentFrame by rememberUpdatedState(frame)
    // The bitmap is converted again only when a different Bitmap instance arrives.
    val image = remember(frame) { frame.asImageBitmap() }
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .semantics { contentDescription = "Remote screen" }
            .pointerInput(viewModel) { awaitEachGesture { remoteSessionPointerInput(currentFrame, viewModel) } }
    ) {
        // When fitRemoteViewport returns null, this draw pass paints nothing.
        val viewport = fitRemoteViewport(frame.width, frame.height, size.width, size.height) ?: return@Canvas
        drawImage(
            image = image,
            dstOffset = IntOffset(viewport.left.roundToInt(), viewport.top.roundToInt()),
            dstSize = IntSize(viewport.width.roundToInt(), viewport.height.roundToInt())
        )
    }
}
