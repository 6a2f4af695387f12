package com.prirovex.bms.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Getters resolve the nearest provided composition locals, so are callable only during
 * composition.
 */
object AeTheme {
    val colors: AeColors
        @Composable @ReadOnlyComposable get() = LocalAeColors.current
    val type: AeType
        @Composable @ReadOnlyComposable get() = LocalAeType.current
}
