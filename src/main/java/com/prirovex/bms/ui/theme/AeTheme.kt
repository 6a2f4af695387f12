/*
 * Chooses the dark or light palette from one flag, hands it to Material 3 as an adjusted colour
 * scheme, and publishes the palette and type through composition locals. Composables read them
 * through AeTheme.colors and AeTheme.type, which return the provided values only beneath an
 * AeTheme call; outside one they fall back to the dark palette and AeTypography.
 */
package com.prirovex.bms.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

object AeTheme {
    val colors: AeColors
        @Composable @ReadOnlyComposable get() = LocalAeColors.current
    val type: AeType
        @Composable @ReadOnlyComposable get() = LocalAeType.current
}

/**
 * Static locals are not tracked per reader, so a change in the provided palette recomposes the
 * whole content subtree.
 */
val LocalAeColors = staticCompositionLocalOf { DarkColors }
val LocalAeType = staticCompositionLocalOf { AeTypography }

/** Provides the app's colours and type, and maps them onto Material 3 for its components. */
@Composable
fun AeTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) DarkColors else LightColors
    // The copy below keeps every Material role it does not name at that mode's default.
    val scheme = if (darkTheme) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = colors.brand,
            onPrimary = colors.onBrand,
            background = colors.background,
            onBackground = colors.textPrimary,
            surface = colors.surface,
            onSurface = colors.textPrimary,
            error = colors.error,
        ),
    ) {
        CompositionLocalProvider(
            LocalAeColors provides colors,
            LocalAeType provides AeTypography,
            LocalContentColor provides colors.textPrimary,
            LocalTextStyle provides AeTypography.body,
            content = content,
        )
    }
}
