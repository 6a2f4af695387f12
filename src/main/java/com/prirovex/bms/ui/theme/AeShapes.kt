/*
 * Shared rounded-corner shapes for cards, small elements and pill outlines, sized in dp.
 */
package com.prirovex.bms.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AeShapes {
    val card = RoundedCornerShape(12.dp)
    val small = RoundedCornerShape(4.dp)
    // 50 percent of the shorter side
    val pill = RoundedCornerShape(50)
}
