/*
 * Turns a Bluetooth readiness status into a user-facing fix: a title, a message, an optional
 * action label and an action. It returns null when the status is READY. Both activity-result
 * launchers are created before the status branch, so any branch's action can use them. Each
 * launcher callback calls onChanged so the caller can re-check the status. A saveable denied flag
 * switches the permission action from asking again to opening the app's settings page.
 */
package com.prirovex.bms.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import com.prirovex.bms.ble.BluetoothStatus

/**
 * A step the user can take so Bluetooth scanning can run, or null when it already can.
 */
data class BluetoothFix(
    val title: String,
    val message: String,
    val actionLabel: String?,
    val action: () -> Unit,
)

/**
 * Returns a fix for every non-READY status; only UNSUPPORTED has no action label, and its action
 * does nothing.
 */
@Composable
fun rememberBluetoothFix(
    status: BluetoothStatus,
    permissions: Array<String>,
    onChanged: () -> Unit,
): BluetoothFix? {
    val context = LocalContext.current
    val activity = LocalActivity.current

    // A denial is permanent once the system stops showing its prompt; at that point
    // relaunching the request does nothing, so the only honest action left is settings.
    val denied = rememberSaveable { mutableStateOf(false) }

    /**
     * Keyed on its inputs, so the callback is rebuilt whenever the activity, permissions or
     * onChanged change. For example, results {A=true, B=false} are not all granted. If no
     * requested permission should show a rationale, denied becomes true.
     */
    val onResult = remember(activity, denied, permissions, onChanged) {
        { results: Map<String, Boolean> ->
            val granted = results.values.all { it }
            // Without an Activity the rationale check cannot run, so denied keeps its previous
            // value.
            if (!granted && activity != null) {
                denied.value = permissions.none {
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
                }
            }
            // Runs for granted and refused results alike.
            onChanged()
        }
    }
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult,
    )

    /**
     * The enable result is ignored, and the caller re-reads the status through onChanged instead.
     */
    val handleEnable = remember(onChanged) {
        { _: ActivityResult -> onChanged() }
    }
    val requestEnable = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        handleEnable,
    )

    return when (status) {
        BluetoothStatus.READY -> null
        BluetoothStatus.UNSUPPORTED -> BluetoothFix(
            title = "Bluetooth LE not available",
            message = "This phone doesn't support Bluetooth Low Energy, which the BMS uses.",
            actionLabel = null,
            action = {},
        )
        BluetoothStatus.BLUETOOTH_OFF -> {
            // Keyed on the launcher, so the same lambda is reused until the launcher changes.
            val turnOn = remember(requestEnable) {
                { requestEnable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            }
            BluetoothFix(
                title = "Bluetooth is off",
                message = "Turn on Bluetooth to find your BMS.",
                actionLabel = "Turn on Bluetooth",
                action = turnOn,
            )
        }
        BluetoothStatus.LOCATION_OFF -> {
            val openSettings = remember(context) {
                { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            }
            BluetoothFix(
                title = "Location is off",
                message = "On this Android version, Bluetooth scanning only works with " +
                    "Location switched on.",
                actionLabel = "Open location settings",
                action = openSettings,
            )
        }
        BluetoothStatus.NEEDS_PERMISSION -> {
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                "AEtools needs permission to find and connect to your BMS over Bluetooth."
            } else {
                // Older releases have no neverForLocation, so scanning needs location permission.
                "This Android version only lets apps find Bluetooth devices with location " +
                    "permission. AEtools doesn't use your location."
            }
            // denied is state, so a permanent denial recomposes and changes the label from Allow
            // to Open app settings.
            val actionLabel = if (denied.value) "Open app settings" else "Allow"
            val allow = remember(denied, context, requestPermission, permissions) {
                {
                    // Reads denied at click time, not at capture time, so keying the lambda on the
                    // state object is enough.
                    if (denied.value) {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                        )
                    } else {
                        requestPermission.launch(permissions)
                    }
                }
            }
            BluetoothFix(
                title = "Allow Bluetooth access",
                message = message,
                actionLabel = actionLabel,
                action = allow,
            )
        }
    }
}
