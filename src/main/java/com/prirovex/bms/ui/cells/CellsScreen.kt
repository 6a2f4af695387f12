package com.prirovex.bms.ui.cells

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.prirovex.bms.domain.BmsSnapshot
import com.prirovex.bms.domain.CellLimits
import com.prirovex.bms.domain.CellStats
import com.prirovex.bms.domain.ChartWindow
import com.prirovex.bms.ui.Format
import com.prirovex.bms.ui.LiveViewModel
import com.prirovex.bms.ui.appViewModel
import com.prirovex.bms.ui.components.AeCard
import com.prirovex.bms.ui.components.OutlineButton
import com.prirovex.bms.ui.components.Tag
import com.prirovex.bms.ui.theme.AeShapes
import com.prirovex.bms.ui.theme.AeTheme

/**
 * Each cell's voltage as a bar on a window around the live cells, the highest and lowest marked,
 * balancing and out-of-range cells tagged, and the summary above.
 */
@Composable
fun CellsScreen(onOpen: () -> Unit, onDevices: () -> Unit) {
    val vm = appViewModel { LiveViewModel(bms, settings, bluetooth) }
    val state by vm.state.collectAsStateWithLifecycle()
    val colors = AeTheme.colors
    val snapshot = state.snapshot

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            Modifier.clip(AeShapes.card).clickable(role = Role.Button, onClick = onOpen).padding(vertical = 4.dp),
        ) {
            Text("Cells", style = AeTheme.type.screenTitle)
            state.deviceName?.let { Text(it, style = AeTheme.type.small, color = colors.textSecondary) }
        }
        val stats = snapshot?.let { CellStats.of(it.cellVoltages) }
        when {
            !state.connected -> AeCard(Modifier.fillMaxWidth()) {
                Text("No BMS connected", style = AeTheme.type.cardTitle)
                Text("Connect to a BMS to see its cells.", style = AeTheme.type.small, color = colors.textSecondary)
                OutlineButton("Find a BMS", onDevices, Modifier.fillMaxWidth(), contentColor = colors.brand)
            }
            snapshot == null || stats == null -> AeCard(Modifier.fillMaxWidth()) {
                Text("Waiting for data from the BMS…", style = AeTheme.type.body)
            }
            else -> {
                Summary(stats)
                CellBars(snapshot, stats)
            }
        }
    }
}

@Composable
private fun Summary(stats: CellStats) {
    AeCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Figure("Highest", "${Format.cellVoltage(stats.highest)} V", "Cell ${stats.highestIndex + 1}", Modifier.weight(1f))
            Figure("Lowest", "${Format.cellVoltage(stats.lowest)} V", "Cell ${stats.lowestIndex + 1}", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Figure("Average", "${Format.cellVoltage(stats.average)} V", null, Modifier.weight(1f))
            Figure("Spread", "${Format.millivolts(stats.spread)} mV", null, Modifier.weight(1f))
        }
    }
}

@Composable
private fun Figure(label: String, value: String, cell: String?, modifier: Modifier) {
    Column(modifier.semantics(mergeDescendants = true) {}) {
        Text(label, style = AeTheme.type.label, color = AeTheme.colors.textSecondary)
        Text(value, style = AeTheme.type.numberMedium)
        cell?.let { Text(it, style = AeTheme.type.parameterSmall, color = AeTheme.colors.textSecondary) }
    }
}

@Composable
private fun CellBars(snapshot: BmsSnapshot, stats: CellStats) {
    val colors = AeTheme.colors
    val window = ChartWindow.around(stats)
    AeCard(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        snapshot.cellVoltages.forEachIndexed { index, volts ->
            val outOfRange = CellLimits.isOutOfRange(volts)
            val bar = when (index) {
                stats.highestIndex -> colors.barHigh
                stats.lowestIndex -> colors.barLow
                else -> colors.barOther
            }
            // One row reads as one item: number, bar, voltage and its tags.
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {}
                    .clip(AeShapes.small)
                    .background(if (outOfRange) colors.errorBg else Color.Transparent)
                    .border(1.dp, if (outOfRange) colors.errorBorder else Color.Transparent, AeShapes.small)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "${index + 1}",
                    style = AeTheme.type.parameterSmall,
                    color = colors.textSecondary,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(22.dp),
                )
                Box(Modifier.weight(1f).height(14.dp).clip(AeShapes.small).background(colors.border)) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(window.fraction(volts)).background(bar))
                }
                when (index) {
                    stats.highestIndex -> Tag("Highest", colors.barHigh, Color.Transparent)
                    stats.lowestIndex -> Tag("Lowest", colors.barLow, Color.Transparent)
                }
                if (index in snapshot.balancingCells) Tag("Balancing", colors.balancingText, colors.balancingBg)
                if (outOfRange) Tag("Out of range", colors.error, colors.errorBg)
                Text(
                    "${Format.cellVoltage(volts)} V",
                    style = AeTheme.type.parameter,
                    color = if (outOfRange) colors.error else colors.textPrimary,
                )
            }
        }
    }
}
