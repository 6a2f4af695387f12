/*
 * STAND-IN for Play services' code scanner (GmsBarcodeScanning with its camera) and its module
 * installer (ModuleInstall), which need Google Play services and a camera that this machine lacks.
 * They are Robolectric shadows, given by the start and the tests in @Config(shadows = …), so the
 * app's QrScanner runs unchanged and gets what [StandInQr.next] says, as Play services would hand it.
 */
package com.prirovex.bms.stubs

import android.content.Context
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** What the next scan ends with. */
object StandInQr {
    sealed interface Outcome {
        /** The camera reads a code holding [payload]. */
        data class Reads(val payload: String) : Outcome
        /** The user backs out of the scanner. */
        data object Cancels : Outcome
        /** The scanner module isn't installed and can't be had. */
        data object ModuleMissing : Outcome
    }

    @Volatile var next: Outcome = Outcome.Cancels

    /** Builds [T] from the members a caller uses; any other member is not there. */
    inline fun <reified T> implement(crossinline member: (name: String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, _ ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> false
                "toString" -> "stand-in ${T::class.java.simpleName}"
                else -> member(method.name)
            }
        } as T

    val scanner: GmsBarcodeScanner = implement { name ->
        when (name) {
            "startScan" -> when (val outcome = next) {
                is Outcome.Reads -> Tasks.forResult(Barcode(implement<BarcodeSource> { if (it == "getRawValue") outcome.payload else null }))
                Outcome.Cancels -> Tasks.forCanceled<Barcode>()
                Outcome.ModuleMissing -> Tasks.forException<Barcode>(IllegalStateException("Scanner module missing"))
            }
            "getOptionalFeatures" -> emptyArray<Any>()
            else -> throw UnsupportedOperationException(name)
        }
    }

    val modules: ModuleInstallClient = implement { name ->
        when (name) {
            "areModulesAvailable" -> Tasks.forResult(ModuleAvailabilityResponse(next != Outcome.ModuleMissing, 0))
            "installModules" -> Tasks.forException<Any>(IllegalStateException("No Play services to install from"))
            "unregisterListener" -> Tasks.forResult(true)
            else -> throw UnsupportedOperationException(name)
        }
    }
}

@Implements(GmsBarcodeScanning::class)
class StandInBarcodeScanning {
    companion object {
        @JvmStatic @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = StandInQr.scanner
    }
}

@Implements(ModuleInstall::class)
class StandInModuleInstall {
    companion object {
        @JvmStatic @Implementation
        fun getClient(context: Context): ModuleInstallClient = StandInQr.modules
    }
}
