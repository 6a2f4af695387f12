/*
 * Cleanup for a disposable effect that stops the device scan when it leaves composition.
 */
package com.prirovex.bms.ui.devices

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class ScanStopEffect(private val viewModel: DevicesViewModel, private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopScan()
        // Skips leave while the activity is being recreated for a configuration change. A null
        // activity always leaves.
        if (activity == null || !activity.isChangingConfigurations) viewModel.leave()
    }
}
