package com.prirovex.bms.qr

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Thin wrapper over Google Code Scanner: reads a QR code and returns its raw
 * payload, installing the scanner module on demand first.
 */
object QrScanner {

    /**
     * How long to wait for the Code Scanner module install before giving up.
     * Connectivity is checked before starting (see [ensureInstalled]).
     */
    private val DOWNLOAD_TIMEOUT = 60.toDuration(DurationUnit.SECONDS)

    /**
     * Launches the Google Code Scanner UI ([onDownloading] is told if the
     * one-time module download is in progress so the caller can say why the
     * screen appears to freeze) and returns what happened. A scanner that
     * can't be made available or can't start maps to
     * [QrScanResult.Unavailable] with text safe to show.
     */
    suspend fun scan(context: Context, onDownloading: () -> Unit): QrScanResult {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val scanner = GmsBarcodeScanning.getClient(context, options)

        val installed = try {
            ensureInstalled(context, scanner, onDownloading)
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of turning into an "isn't available" result.
            throw e
        } catch (e: Exception) {
            return QrScanResult.Unavailable(
                "The QR scanner isn't available on this phone. Pick the BMS from the list below instead."
            )
        }

        // A false result covers being offline, a failed or cancelled install, and the 60-second
        // timeout.
        if (!installed) {
            return QrScanResult.Unavailable(
                "The QR scanner couldn't be downloaded. Google Play services needs the " +
                    "internet for this once; connect and try again, or pick the BMS from " +
                    "the list below."
            )
        }
        // Success, cancellation by the user and failure each map to exactly one result. A barcode
        // without a raw value reads as an empty string.
        return suspendCancellableCoroutine { cont ->
            scanner.startScan()
                .addOnSuccessListener { barcode -> cont.resumeOnce(QrScanResult.Read(barcode.rawValue.orEmpty())) }
                .addOnCanceledListener { cont.resumeOnce(QrScanResult.Cancelled) }
                .addOnFailureListener {
                    cont.resumeOnce(
                        QrScanResult.Unavailable(
                            "The QR scanner couldn't start. Try again, or pick the BMS from the list below."
                        )
                    )
                }
        }
    }

    /** Makes sure the unbundled scanner module is installed (no-op when present). */
    private suspend fun ensureInstalled(
        context: Context,
        scanner: GmsBarcodeScanner,
        onDownloading: () -> Unit,
    ): Boolean {
        val moduleInstall = ModuleInstall.getClient(context)
        // A failed availability check throws here, and scan maps that to the "isn't available"
        // result.
        val available = moduleInstall.areModulesAvailable(scanner).await()
        if (available.areModulesAvailable()) return true

        // Not installed — only worth starting the download if there's a network
        // to fetch it over.
        if (!hasInternet(context)) return false

        // This is called only once a download is about to start, never when the module is present
        // or the phone is offline.
        onDownloading()
        // An install that neither completes nor fails in time counts as a failure.
        return withTimeoutOrNull(DOWNLOAD_TIMEOUT) { installModules(moduleInstall, scanner) }
            ?: false
    }

    /**
     * Installs the scanner module, removing its listener on completion,
     * failure, or cancellation so a scanner abandoned mid-download can't leave
     * a dangling callback reference behind.
     */
    private suspend fun installModules(
        moduleInstall: ModuleInstallClient,
        scanner: GmsBarcodeScanner,
    ): Boolean = suspendCancellableCoroutine { cont ->
        lateinit var listener: InstallStatusListener
        // The listener is unregistered before resuming. The lateinit listener is always assigned
        // by the time this runs, since only callbacks registered after that assignment call it.
        fun finish(result: Boolean) {
            moduleInstall.unregisterListener(listener)
            cont.resumeOnce(result)
        }
        listener = InstallStatusListener { update ->
            when (update.installState) {
                ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> finish(true)
                ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
                ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> finish(false)
                else -> Unit // still in progress — keep waiting
            }
        }
        // When withTimeoutOrNull gives up, it cancels this coroutine, and the install listener
        // must be detached then too.
        cont.invokeOnCancellation { moduleInstall.unregisterListener(listener) }
        // If the modules aren't already installed, the result comes only from the listener's
        // STATE_COMPLETED, STATE_FAILED or STATE_CANCELED.
        moduleInstall
            .installModules(
                ModuleInstallRequest.newBuilder().addApi(scanner).setListener(listener).build()
            )
            .addOnSuccessListener { response ->
                // Already installed — nothing to wait for.
                if (response.areModulesAlreadyInstalled()) finish(true)
            }
            .addOnFailureListener { finish(false) }
    }

    private fun hasInternet(context: Context): Boolean {
        // A missing service or no active network counts as offline, so no download is attempted.
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Several callbacks can settle the same continuation, such as the install listener and the
     * task's success listener, and a late one may arrive after cancellation. A second resume would
     * throw, so anything after the first is dropped.
     */
    private fun <T> CancellableContinuation<T>.resumeOnce(value: T) {
        if (isActive) resume(value)
    }

    /** Suspends until the Play services task completes; a failed or cancelled task throws. */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnCompleteListener { task ->
            val exception = task.exception
            // A cancelled task has no exception, so a substitute is thrown and the failure still
            // reaches the catch in scan.
            if (task.isSuccessful) {
                cont.resume(task.result)
            } else {
                cont.resumeWithException(
                    exception ?: IllegalStateException("Google Play services task was cancelled")
                )
            }
        }
    }
}
