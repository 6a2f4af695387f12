package com.prirovex.bms.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.prirovex.bms.ui.theme.AeShapes
import com.prirovex.bms.ui.theme.AeTheme

/** A text button with an outline and no fill. */
@Composable
fun OutlineButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentColor: Color = AeTheme.colors.textPrimary,
    borderColor: Color = AeTheme.colors.borderStrong,
    height: Dp = 44.dp,
) {
    Box(
        modifier
            .height(height)
            .clip(AeShapes.card)
            .border(1.dp, borderColor, AeShapes.card)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = contentColor, style = AeTheme.type.body.copy(fontWeight = FontWeight.Medium))
    }
}

/** One choice of several, the selected one filled in the brand colour. */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AeTheme.colors
    Row(
        modifier
            .height(36.dp)
            .clip(AeShapes.pill)
            .border(1.dp, colors.borderStrong, AeShapes.pill)
            .selectableGroup(),
    ) {
        options.forEach { option ->
            val isSel = option == selected
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(AeShapes.pill)
                    .background(if (isSel) colors.brand else Color.Transparent)
                    .selectable(selected = isSel, role = Role.RadioButton, onClick = { onSelect(option) }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label(option),
                    color = if (isSel) colors.onBrand else colors.textSecondary,
                    style = AeTheme.type.small.copy(fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal),
                )
            }
        }
    }
}

/** A short label in a pill: [color] text on [background], outlined in [border]. */
@Composable
fun Tag(text: String, color: Color, background: Color, border: Color = color) {
    Text(
        text,
        style = AeTheme.type.tag,
        color = color,
        modifier = Modifier
            .clip(AeShapes.pill)
            .background(background)
            .border(1.dp, border, AeShapes.pill)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** A small round light in the colour of [dot]. */
@Composable
fun StatusDot(dot: ChipTone, modifier: Modifier = Modifier) {
    val colors = AeTheme.colors
    val color = when (dot) {
        ChipTone.OK -> colors.connectedDot
        ChipTone.NEUTRAL -> colors.textSecondary
        ChipTone.ERROR -> colors.error
    }
    Box(modifier.size(8.dp).clip(CircleShape).background(color))
}
