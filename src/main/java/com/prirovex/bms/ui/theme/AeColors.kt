package com.prirovex.bms.ui.theme

import androidx.compose.ui.graphics.Color

// Semantic colour roles.
data class AeColors(
    val isDark: Boolean,
    // Surfaces
    val background: Color,
    val surface: Color,
    val border: Color,
    val borderStrong: Color,
    val navBar: Color,
    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    // Brand
    val brand: Color,
    val onBrand: Color,
    // Direction
    val discharge: Color,
    val dischargeBg: Color,
    val dischargeBorder: Color,
    val low: Color,
    // Health
    val ok: Color,
    val okBg: Color,
    val okBorder: Color,
    val connectedDot: Color,
    val balancingBg: Color,
    val balancingText: Color,
    val error: Color,
    val errorBg: Color,
    val errorBorder: Color,
    // Cell voltage bars
    val barHigh: Color,
    val barLow: Color,
    val barOther: Color
)
