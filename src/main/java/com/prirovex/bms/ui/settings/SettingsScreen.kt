/*
 * Renders the settings screen as a scrolling column of carded sections that read from a
 * SettingsViewModel state flow and send every change back through the view model's setters. The
 * view model is built from the container on the Application, so the running Application must be
 * AeApp. Section, LabelledRow and Divider give every card the same layout. ThisBms picks one of
 * three layouts depending on whether a device is live, only remembered, or absent. The About card
 * counts taps on the version row and opens the debug screen only when the caller supplies that
 * callback.
 */
package com.prirovex.bms.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.prirovex.bms.AeApp
import com.prirovex.bms.data.Settings
import com.prirovex.bms.data.TempUnit
import com.prirovex.bms.data.ThemeMode
import com.prirovex.bms.dev.DevTools
import com.prirovex.bms.domain.LinkState
import com.prirovex.bms.ui.Format
import com.prirovex.bms.ui.linkLabel
import com.prirovex.bms.ui.components.AeCard
import com.prirovex.bms.ui.components.OutlineButton
import com.prirovex.bms.ui.components.ScreenHeader
import com.prirovex.bms.ui.components.SegmentedControl
import com.prirovex.bms.ui.components.StatusDot
import com.prirovex.bms.ui.components.Wordmark
import com.prirovex.bms.ui.theme.AeTheme

/** Consecutive taps on the version number needed to summon the hidden debug screen. */
private const val DEBUG_TAPS = 5

/**
 * Passing onOpenDebug as null turns the version row into a plain label with no tap handling, so
 * the debug screen cannot be reached from here.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onDisconnected: () -> Unit, onOpenDebug: (() -> Unit)?) {
    val vm: SettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The cast throws if the Application is not AeApp. The initializer runs only when
                // the owner has no SettingsViewModel yet, so the container is read once per view
                // model store, not on every recomposition.
                val c = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AeApp).container
                SettingsViewModel(c.settings, c.bms)
            }
        }
    )
    // Collection stops while the lifecycle is below STARTED. Each new emission recomposes the
    // screen, and s is a shortcut to the persisted settings inside that state.
    val state by vm.state.collectAsStateWithLifecycle()
    val s = state.settings
    val colors = AeTheme.colors

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title = "Settings", onBack = onBack)

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("Connection") {
                // Toggleable on the whole row makes the label and the switch one touch target. A
                // tap passes the inverted value to setAutoConnect, so true becomes false and false
                // becomes true.
                Row(
                    Modifier.fillMaxWidth().toggleable(
                        value = s.autoConnect,
                        role = Role.Switch,
                        onValueChange = vm::setAutoConnect,
                    ).padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row carries the toggle semantics; the Switch itself is display-only.
                    Column(Modifier.weight(1f)) {
                        Text("Auto-connect on launch", style = AeTheme.type.bodyLarge)
                        Text(
                            "Reconnect to the last BMS automatically",
                            color = colors.textSecondary,
                            style = AeTheme.type.label,
                        )
                    }
                    Switch(
                        checked = s.autoConnect,
                        onCheckedChange = null,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onBrand,
                            checkedTrackColor = colors.brand,
                            checkedBorderColor = colors.brand,
                            uncheckedThumbColor = colors.textSecondary,
                            uncheckedTrackColor = colors.background,
                            uncheckedBorderColor = colors.borderStrong,
                        ),
                    )
                }
                Divider()
                Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Column {
                        Text("Refresh rate", style = AeTheme.type.bodyLarge)
                        Text(
                            "How often the app asks the BMS for new readings",
                            color = colors.textSecondary,
                            style = AeTheme.type.label,
                        )
                    }
                    // The label renders each refresh choice as seconds, so a choice of 5 shows as
                    // "5 s". Tapping a segment hands that raw number to setRefreshSeconds.
                    SegmentedControl(
                        options = Settings.REFRESH_CHOICES,
                        selected = s.refreshSeconds,
                        label = { "$it s" },
                        onSelect = vm::setRefreshSeconds,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            Section("Display") {
                LabelledRow("Theme") {
                    // Entries lists every ThemeMode in declaration order. Because the when below
                    // is exhaustive, a new ThemeMode constant will not compile until it gets a
                    // label here.
                    SegmentedControl(
                        options = ThemeMode.entries,
                        selected = s.theme,
                        label = { when (it) {
                            ThemeMode.SYSTEM -> "System"
                            ThemeMode.DARK -> "Dark"
                            ThemeMode.LIGHT -> "Light"
                        } },
                        onSelect = vm::setTheme,
                        modifier = Modifier.width(210.dp),
                    )
                }
                Divider()
                LabelledRow("Temperature unit") {
                    // Only CELSIUS shows °C. Every other TempUnit constant is labelled °F.
                    SegmentedControl(
                        options = TempUnit.entries,
                        selected = s.tempUnit,
                        label = { if (it == TempUnit.CELSIUS) "°C" else "°F" },
                        onSelect = vm::setTempUnit,
                        modifier = Modifier.width(132.dp),
                    )
                }
            }

            Section("This BMS") {
                // Each lambda calls the view model first and only then onDisconnected, so the
                // disconnect or forget is issued before the caller navigates away.
                ThisBms(state, onDisconnect = { vm.disconnect(); onDisconnected() }, onForget = { vm.forget(); onDisconnected() })
            }

            Section("About") {
                val context = LocalContext.current
                // Remember with no keys reads the package info once while this section stays
                // composed. A null versionName falls back to "unknown" instead of an empty label.
                val version = remember {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
                }
                // Tapping the version line DEBUG_TAPS times opens the debug screen,
                // when one is provided; otherwise the row is a plain label.
                var tapCount by remember { mutableIntStateOf(0) }
                LabelledRow(
                    "App version",
                    modifier = if (onOpenDebug != null) {
                        // Null interaction source and indication mean no ripple or press feedback,
                        // so the row still looks like a plain label. The count has no time window,
                        // so five taps spread out at any pace still open the screen. The fifth tap
                        // reaches 5, resets the count to 0, then calls onOpenDebug. The counter
                        // also starts again at 0 if this section leaves composition.
                        Modifier.clickable(interactionSource = null, indication = null) {
                            tapCount += 1
                            if (tapCount >= DEBUG_TAPS) {
                                tapCount = 0
                                onOpenDebug()
                            }
                        }
                    } else Modifier,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(version, color = colors.textSecondary, style = AeTheme.type.number)
                        // The build label is appended with a dot separator only when DevTools
                        // provides one. When it is null, the version stands alone.
                        DevTools.buildLabel?.let { label ->
                            Text(
                                " · $label",
                                color = colors.textSecondary,
                                style = AeTheme.type.small,
                            )
                        }
                    }
                }
                Divider()
                Column(
                    Modifier.padding(vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Wordmark(13.dp)
                    // The tagline uses fixed white or black chosen by isDark, rather than one of
                    // the theme's text colors.
                    Text(
                        "Empowering the future",
                        color = if (colors.isDark) Color.White else Color.Black,
                        style = AeTheme.type.small,
                    )
                }
            }
        }
    }
}

/**
 * Three layouts are chosen in order. A live device shows its details and a Disconnect button.
 * Without a live device, a saved lastDevice shows its name and a Forget button. When neither
 * exists, a single placeholder line is shown.
 */
@Composable
private fun ThisBms(state: SettingsState, onDisconnect: () -> Unit, onForget: () -> Unit) {
    val colors = AeTheme.colors
    val device = state.device
    val last = state.settings.lastDevice
    if (device != null) {
        // Parts that are null are dropped, so the separators never double up. For example, with no
        // model and a cell count of 16, the line reads as the masked address, then "16S".
        val subParts = listOfNotNull(Format.maskedAddress(device.address), state.info?.model, state.cellCount?.let { "${it}S" })
        // LinkLabel returns a pair, destructured here into the status text and the dot state.
        val (statusText, dot) = linkLabel(state.link)
        Row(
            Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(device.name, style = AeTheme.type.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subParts.joinToString(" · "), color = colors.textSecondary, style = AeTheme.type.numberSmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusDot(dot)
                // Only LinkState.Connected gets the ok color. Every other link state uses
                // secondary text.
                Text(
                    statusText,
                    color = if (state.link is LinkState.Connected) colors.ok else colors.textSecondary,
                    style = AeTheme.type.small,
                )
            }
        }
        Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlineButton(label = "Disconnect", onClick = onDisconnect, modifier = Modifier.weight(1f))
            // Forget is offered next to Disconnect only when the live device is the saved one,
            // matched by address. With no saved device, the safe call yields null, the comparison
            // fails, and Disconnect takes the full row.
            if (last?.address == device.address) {
                ForgetButton(onForget, Modifier.weight(1f))
            }
        }
    } else if (last != null) {
        // A remembered BMS that isn't currently connected: keep its name visible
        // with the forget affordance so the saved device can be cleared.
        Column(Modifier.padding(vertical = 12.dp)) {
            Text(last.name, style = AeTheme.type.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${Format.maskedAddress(last.address)} · Not connected",
                color = colors.textSecondary,
                style = AeTheme.type.numberSmall,
            )
        }
        // In this layout Forget is the only action, so it spans the full width and carries the
        // bottom padding itself.
        ForgetButton(onForget, Modifier.fillMaxWidth().padding(bottom = 12.dp))
    } else {
        Text("No BMS connected", modifier = Modifier.padding(vertical = 12.dp), color = colors.textSecondary, style = AeTheme.type.bodyLarge)
    }
}

/**
 * Both ThisBms layouts share this button, so "Forget" always uses the discharge content and border
 * colors.
 */
@Composable
private fun ForgetButton(onForget: () -> Unit, modifier: Modifier) {
    val colors = AeTheme.colors
    OutlineButton("Forget this BMS", onForget, modifier, contentColor = colors.discharge, borderColor = colors.dischargeBorder)
}

/**
 * Wraps content in a full-width AeCard under an uppercased title. The content lambda has a
 * ColumnScope receiver, so callers can use weight and other column modifiers inside it.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    AeCard(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            title.uppercase(),
            color = AeTheme.colors.textSecondary,
            style = AeTheme.type.sectionLabel,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        )
        content()
    }
}

/**
 * The caller's modifier is applied before the width and padding, so a clickable passed in covers
 * the padded area too. The label takes the remaining width through weight, and the trailing
 * content keeps its own size at the end.
 */
@Composable
private fun LabelledRow(label: String, modifier: Modifier = Modifier, trailing: @Composable () -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = AeTheme.type.bodyLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

/**
 * Draws a 1 dp line in the theme border color, used between the rows of a section.
 */
@Composable
private fun Divider() {
    HorizontalDivider(color = AeTheme.colors.border, thickness = 1.dp)
}
