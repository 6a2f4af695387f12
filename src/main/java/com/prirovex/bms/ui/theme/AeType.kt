package com.prirovex.bms.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Holds every text style role for the theme in one value. As a data class, two instances with
 * equal styles compare equal, and copy() can override a single role.
 */
data class AeType(
    val screenTitle: TextStyle,
    val headerTitle: TextStyle,
    val cardTitle: TextStyle,
    val bodyLarge: TextStyle,
    val body: TextStyle,
    val small: TextStyle,
    val label: TextStyle,
    val sectionLabel: TextStyle,
    val tag: TextStyle,
    val parameter: TextStyle,
    val parameterSmall: TextStyle,
    val numberHero: TextStyle,
    val numberLarge: TextStyle,
    val numberMedium: TextStyle,
    val number: TextStyle,
    val numberSmall: TextStyle
)
