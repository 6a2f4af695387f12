/*
 * Shows the device-selection screen and feeds user actions into a DevicesViewModel built from the
 * application's container, rendering whatever state that model publishes. Lifecycle and state
 * effects refresh the model on resume, start a scan whenever Bluetooth becomes ready, and call
 * `onConnected` once the device being awaited reports connected. A connection starts in one of two
 * ways. The QR button runs `scanQr`, which passes the scan result back to the model. A tap on a
 * row either connects directly or, for a device with no recognised brand, sets `pending` so a
 * confirmation dialog appears first. The private composables below only draw rows, messages and
 * buttons from values passed in.
 */
package com.prirovex.bms.ui.devices

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.prirovex.bms.AeApp
import com.prirovex.bms.R
import com.prirovex.bms.ble.BluetoothStatus
import com.prirovex.bms.data.ConnectStatus
import com.prirovex.bms.qr.QrScanResult
import com.prirovex.bms.qr.QrScanner
import com.prirovex.bms.ui.Format
import com.prirovex.bms.ui.rememberBluetoothFix
import com.prirovex.bms.ui.components.AeMark
import com.prirovex.bms.ui.components.AeCard
import com.prirovex.bms.ui.components.OutlineButton
import com.prirovex.bms.ui.components.Wordmark
import com.prirovex.bms.ui.theme.AeShapes
import com.prirovex.bms.ui.theme.AeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lists nearby BMS devices and connects to one, either by scanning the QR code on the pack
 * or by picking it from the scan list.
 */
@Composable
fun DevicesScreen(onConnected: () -> Unit) {
    // The factory runs only when no DevicesViewModel exists yet for this owner; its initializer
    // casts the Application from the creation extras to AeApp, so the app must be an AeApp for the
    // screen to open.
    val vm = viewModel<DevicesViewModel>(
        factory = viewModelFactory {
            initializer {
                val container = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AeApp).container
                DevicesViewModel(
                    container.scanner,
                    container.bluetooth,
                    container.bms,
                    container.brands,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and every new state value recomposes
    // the whole screen.
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = AeTheme.colors
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    // Holds an unrecognised device until the user confirms or cancels; while non-null the
    // AlertDialog at the bottom is shown. Plain `remember`, so it is lost if the activity is
    // recreated.
    var pending by remember { mutableStateOf<FoundDevice?>(null) }

    // Runs on every resume, including the first, and uses the same `refresh` that the Bluetooth
    // prompt offers as its retry action.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }

    // Keyed on the Bluetooth status, so it reruns on each change: a scan starts on first
    // composition if Bluetooth is already READY and again on every later transition into READY;
    // moving away from READY does nothing here.
    LaunchedEffect(state.bluetooth) {
        if (state.bluetooth == BluetoothStatus.READY) vm.startScan()
    }
    // Leaving stops the scan, and, unless the activity is only being recreated, the QR lookup and
    // the wait for a connection too.
    DisposableEffect(Unit) { ScanStopEffect(vm, activity) }

    // Hand over once the awaited device is connected; stop waiting if the connection failed.
    LaunchedEffect(state.awaiting, state.connectedAddress, state.connect) {
        // With nothing awaited the effect does nothing, whatever the connection state is.
        val waitingFor = state.awaiting ?: return@LaunchedEffect
        // Both parts must hold. For example, awaiting "A" with `connect` still Connecting waits;
        // once `connect` is cleared to null and `connectedAddress` is "A", the hand-over happens.
        val connected = state.connect == null && state.connectedAddress == waitingFor
        if (connected) {
            // Clearing `awaiting` first means the rerun triggered by the next key change returns
            // at the guard above, so `onConnected` fires only once per wait.
            vm.stopAwaiting()
            onConnected()
        } else if (state.connect is ConnectStatus.Failed) {
            // Only the wait ends here; the failure text itself stays visible through the Failed
            // message further down until it is dismissed.
            vm.stopAwaiting()
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Only this inner column scrolls, and weight(1f) makes it take all the height the outer
        // column has.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Column(
                Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    Modifier.padding(bottom = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    AeMark(36.dp)
                    Wordmark(15.dp)
                }
                Text("Connect to BMS", style = AeTheme.type.screenTitle)
                Text(
                    "Keep your phone within a few metres of the battery. The BMS sleeps after a " +
                        "minute with no current, so wake it by connecting a load or charger if it " +
                        "doesn't show up.",
                    style = AeTheme.type.body,
                    color = colors.textSecondary,
                )
            }

            // Unnamed devices are listed only when the user asks for them.
            val visible = state.devices + if (state.showUnnamed) state.unnamed else emptyList()

            Column(
                Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Disabled while Bluetooth isn't READY or while a QR lookup is being prepared or
                // run, so a second scan can't start on top of one in progress; NotFound and Failed
                // leave it enabled so the user can scan again.
                QrButton(
                    enabled = state.bluetooth == BluetoothStatus.READY &&
                        state.qr !is QrStatus.PreparingScanner &&
                        state.qr !is QrStatus.Finding,
                    onClick = { scanQr(activity, vm, scope) },
                )

                // Exactly one QR message at most; null draws nothing. Failed uses Message's
                // default "OK" label, which dismisses it.
                when (val qr = state.qr) {
                    QrStatus.PreparingScanner -> Message(
                        "Getting the QR scanner ready. Google Play services downloads it once.",
                        busy = true,
                    )
                    is QrStatus.Finding -> Message(
                        "Looking for BMS ${Format.maskedAddress(qr.address)}…",
                        busy = true,
                        actionLabel = "Cancel",
                        onAction = vm::dismissQr,
                    )
                    is QrStatus.NotFound -> Message(
                        "BMS not found. Make sure it's nearby.",
                        isError = true,
                        actionLabel = "Retry",
                        onAction = vm::retryQr,
                    )
                    is QrStatus.Failed -> Message(qr.message, isError = true, onAction = vm::dismissQr)
                    null -> Unit
                }

                // Progress for a device being connected that is not in `visible`.
                val connectingDevice = (state.connect as? ConnectStatus.Connecting)?.device
                    ?.takeIf { target -> visible.none { it.advertisement.address == target.address } }
                if (connectingDevice != null) {
                    Message("Connecting to ${connectingDevice.name}…", busy = true)
                }

                Text(
                    "or pick it from the list below",
                    color = colors.textSecondary,
                    style = AeTheme.type.small,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )

                // The scan controls and the Bluetooth prompt never appear together; which one
                // shows depends only on whether the status is READY.
                if (state.bluetooth == BluetoothStatus.READY) {
                    ScanRow(scanning = state.scanning, onScan = vm::startScan, onStop = vm::stopScan)
                } else {
                    BluetoothPrompt(state.bluetooth, vm.permissions, vm::refresh)
                }

                val failure = state.connect as? ConnectStatus.Failed
                // A connection failure stays on screen until its OK button calls `dismissError`.
                if (failure != null) Message(failure.message, isError = true, onAction = vm::dismissError)

                // Has no action button, so it stays until the model clears `scanError`.
                state.scanError?.let { Message(it, isError = true) }

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are matched to connection state by advertised address. Only devices
                    // without a brand go through the confirmation dialog; recognised ones connect
                    // on the first tap.
                    visible.forEach { found ->
                        DeviceRow(
                            device = found,
                            connecting = (state.connect as? ConnectStatus.Connecting)?.device?.address ==
                                found.advertisement.address,
                            connected = state.connectedAddress == found.advertisement.address,
                            onClick = {
                                if (found.brand == null) pending = found else vm.connect(found)
                            },
                        )
                    }
                }

                // Example: with three unnamed devices hidden the button reads "Show 3 unnamed
                // devices"; once they are shown it reads "Hide unnamed devices" without a count.
                if (state.unnamed.isNotEmpty()) {
                    TextButton(onClick = vm::toggleUnnamed) {
                        Text(
                            if (state.showUnnamed) "Hide unnamed devices"
                            else "Show ${state.unnamed.size} unnamed devices",
                            color = colors.low,
                            style = AeTheme.type.small,
                        )
                    }
                }

                // Shown when a finished scan found no recognised BMS.
                if (state.bluetooth == BluetoothStatus.READY && !state.scanning &&
                    state.devices.all { it.brand == null }
                ) {
                    Text(
                        "No BMS found. Wake it by connecting a load or charger, then scan again.",
                        style = AeTheme.type.small,
                        color = colors.textSecondary,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }

    // Confirm clears `pending` before connecting; dismissing or cancelling just clears it, so no
    // connection is made.
    pending?.let { device ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("Connect to ${device.name}?") },
            text = { Text("This device wasn't recognised as a supported BMS.") },
            confirmButton = {
                TextButton(onClick = { pending = null; vm.connect(device) }) {
                    Text("Connect", color = colors.brand)
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) {
                    Text("Cancel", color = colors.textSecondary)
                }
            },
            shape = AeShapes.card,
            containerColor = colors.surface,
            titleContentColor = colors.textPrimary,
            textContentColor = colors.textPrimary,
        )
    }
}

/**
 * Does nothing without an activity. Any earlier QR status is cleared first, and the coroutine
 * belongs to the screen's composition scope, so leaving the screen cancels a scan still in
 * progress.
 */
private fun scanQr(activity: Activity?, vm: DevicesViewModel, scope: CoroutineScope) {
    activity ?: return
    vm.dismissQr()
    scope.launch {
        // Passes `vm::qrDownloading` for QrScanner to call. A decoded text goes to `onQrRead`, a
        // cancel just clears the QR status, and an unavailable scanner becomes a Failed message
        // carrying the scanner's text.
        when (val result = QrScanner.scan(activity, vm::qrDownloading)) {
            is QrScanResult.Read -> vm.onQrRead(result.text)
            QrScanResult.Cancelled -> vm.dismissQr()
            is QrScanResult.Unavailable -> vm.qrFailed(result.message)
        }
    }
}

@Composable
private fun ScanRow(scanning: Boolean, onScan: () -> Unit, onStop: () -> Unit) {
    val colors = AeTheme.colors
    Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (scanning) CircularProgressIndicator(Modifier.size(16.dp), color = colors.low, strokeWidth = 2.dp)
            Text(
                if (scanning) "Scanning for devices…" else "Scan finished",
                style = AeTheme.type.body,
                color = colors.textSecondary,
            )
        }
        OutlineButton(
            label = if (scanning) "Stop" else "Scan again",
            onClick = if (scanning) onStop else onScan,
            borderColor = colors.border,
            height = 36.dp,
        )
    }
}

@Composable
private fun BluetoothPrompt(status: BluetoothStatus, permissions: Array<String>, onRetry: () -> Unit) {
    // When `rememberBluetoothFix` returns null, nothing is drawn, leaving the space between the
    // list hint and the device list empty.
    val fix = rememberBluetoothFix(status, permissions, onRetry) ?: return
    AeCard {
        Text(fix.title, style = AeTheme.type.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        Text(fix.message, style = AeTheme.type.small, color = AeTheme.colors.textSecondary)
        // The action button appears only when the fix supplies a label; a fix without one is shown
        // as text only.
        fix.actionLabel?.let { label ->
            OutlineButton(label = label, onClick = fix.action, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun QrButton(enabled: Boolean, onClick: () -> Unit) {
    val colors = AeTheme.colors
    val glyphColor = if (enabled) colors.onBrand else colors.textSecondary
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(AeShapes.card)
            .background(if (enabled) colors.brand else colors.border)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already names the action.
        Icon(painterResource(R.drawable.ic_qr), null, Modifier.size(22.dp), tint = glyphColor)
        Text(
            "Scan QR code on the battery pack",
            color = glyphColor,
            style = AeTheme.type.bodyLarge.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun Message(
    text: String,
    isError: Boolean = false,
    busy: Boolean = false,
    actionLabel: String = "OK",
    onAction: (() -> Unit)? = null,
) {
    val colors = AeTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(AeShapes.card)
            .background(if (isError) colors.errorBg else colors.surface)
            .border(1.dp, if (isError) colors.errorBorder else colors.border, AeShapes.card)
            .padding(start = 16.dp, end = if (onAction != null) 4.dp else 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = colors.brand, strokeWidth = 2.dp)
        Text(
            text,
            color = if (isError) colors.error else colors.textPrimary,
            style = AeTheme.type.small,
            modifier = Modifier.weight(1f).padding(vertical = 6.dp),
        )
        if (onAction != null) {
            TextButton(onClick = onAction) {
                Text(actionLabel, color = if (isError) colors.error else colors.brand)
            }
        }
    }
}

@Composable
private fun DeviceRow(
    device: FoundDevice,
    connecting: Boolean,
    connected: Boolean,
    onClick: () -> Unit,
) {
    val colors = AeTheme.colors
    val brand = device.brand
    // Example: a recognised brand whose service UUID is among the advertised UUIDs reads "<brand>
    // service found"; a recognised brand without it reads "<brand> (by name)"; no brand reads "Not
    // recognised".
    val signal = when {
        brand == null -> "Not recognised"
        device.advertisement.serviceUuids.contains(brand.serviceUuid) -> "${brand.name} service found"
        else -> "${brand.name} (by name)"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(AeShapes.card)
            .background(colors.surface)
            .border(1.dp, if (brand != null) colors.connectedDot else colors.border, AeShapes.card)
            .clickable(enabled = !connecting && !connected, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(AeShapes.small)
                .background(if (brand != null) colors.okBg else colors.border),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(if (brand != null) R.drawable.ic_battery else R.drawable.ic_bluetooth),
                null,
                Modifier.size(22.dp),
                tint = if (brand != null) colors.ok else colors.textSecondary,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                device.name,
                style = AeTheme.type.bodyLarge.copy(
                    fontWeight = if (brand != null) FontWeight.SemiBold else FontWeight.Normal,
                ),
                color = if (brand != null) colors.textPrimary else colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Up to two lines, since the masked address and the signal note can overflow a single
            // line on narrow screens.
            Text(
                buildAnnotatedString {
                    withStyle(AeTheme.type.numberSmall.toSpanStyle()) { append(Format.maskedAddress(device.advertisement.address)) }
                    append(" · $signal")
                },
                style = AeTheme.type.label,
                color = colors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            connecting -> CircularProgressIndicator(Modifier.size(18.dp), color = colors.brand, strokeWidth = 2.dp)
            connected -> Text("Connected", color = colors.ok, style = AeTheme.type.small)
            else -> Text(
                Format.rssi(device.advertisement.rssi),
                color = if (brand != null) colors.ok else colors.textSecondary,
                style = AeTheme.type.number.copy(fontWeight = FontWeight.Normal),
            )
        }
    }
}
