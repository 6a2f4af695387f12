package com.prirovex.bms.dev

import androidx.compose.runtime.Composable
import com.prirovex.bms.ble.GattLinkFactory
import com.prirovex.bms.domain.Advertisement

/**
 * Access to developer/on-device-debug services. This version holds only no-op defaults.
 */
object DevTools {
    /** Captured protocol traffic; null when not built in. */
    val trafficLog: TrafficLog? = null

    /** Whether this build carries the tools screen. */
    val hasToolsScreen: Boolean = false

    /** Wraps the real link factory; the identity when dev tooling isn't built in. */
    fun linkFactory(real: GattLinkFactory): GattLinkFactory = real

    /** Simulated advertisements; empty here. */
    val simulatedAdvertisements: List<Advertisement> = emptyList()

    /** True when [address] belongs to a simulated BMS; always false here. */
    fun isSimulated(address: String): Boolean = false

    /** Build label; null here. */
    val buildLabel: String? = null

    /** The simulated device's address found in [qrText], else null; always null here. */
    fun simulatedAddressIn(qrText: String): String? = null

    /** The tools screen; empty here. */
    @Composable
    fun ToolsScreen(
        onBack: () -> Unit,
        onConnected: () -> Unit,
    ) {}

    /** Demo simulation handle; null here. */
    val demo: DemoControl? = null
}
