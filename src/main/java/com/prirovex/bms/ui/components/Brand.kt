/*
 * Composables that draw the brand images at a fixed height. Each image's width follows its own
 * proportions. The theme's dark flag picks either the mark's drawable or the wordmark's tint.
 */
package com.prirovex.bms.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.prirovex.bms.R
import com.prirovex.bms.ui.theme.AeTheme

@Composable
fun AeMark(height: Dp, modifier: Modifier = Modifier, contentDescription: String = "Northwind Power") {
    // A dark theme uses ae_mark. Any other theme uses ae_mark_dark.
    val img = painterResource(if (AeTheme.colors.isDark) R.drawable.ae_mark else R.drawable.ae_mark_dark)
    // The aspect ratio comes from the drawable's intrinsic size. For example, a 200×50 image drawn
    // at 24dp high ends up 96dp wide.
    Image(
        painter = img,
        contentDescription = contentDescription,
        modifier = modifier.height(height).aspectRatio(img.intrinsicSize.width / img.intrinsicSize.height)
    )
}

@Composable
fun Wordmark(height: Dp, modifier: Modifier = Modifier) {
    val img = painterResource(R.drawable.anant_wordmark)
    // In a light theme every drawn pixel is tinted black. In a dark theme the drawable keeps its
    // own colors.
    Image(
        painter = img,
        contentDescription = "Northwind Power",
        modifier = modifier.height(height).aspectRatio(img.intrinsicSize.width / img.intrinsicSize.height),
        colorFilter = if (!AeTheme.colors.isDark) ColorFilter.tint(Color.Black) else null
    )
}
