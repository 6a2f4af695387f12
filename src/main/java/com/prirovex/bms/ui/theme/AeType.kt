/*
 * Defines the app's typography as one shared set of named text styles built from bundled font
 * resources. Two private helpers build a style from a size and weight on either the sans or the
 * mono family, so most entries state only those two values. Text roles use the sans family and
 * number and parameter roles use the mono family. numberHero alone uses a separate bold mono
 * family.
 */
package com.prirovex.bms.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.prirovex.bms.R

/**
 * A data class, so a screen can derive a variant with copy instead of building a whole new set.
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

/**
 * Only these three weights are bundled for sans, and every sans style below asks for one of them.
 */
private val Sans = FontFamily(
    Font(R.font.ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_sans_semibold, FontWeight.SemiBold),
)

private val Mono = FontFamily(
    Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
    Font(R.font.ibm_plex_mono_medium, FontWeight.Medium),
    Font(R.font.ibm_plex_mono_semibold, FontWeight.SemiBold),
)

/**
 * Holds a single Bold face and is used only by numberHero, which is why that entry builds its
 * TextStyle directly instead of calling mono().
 */
private val MonoBold = FontFamily(Font(R.font.roboto_mono_bold, FontWeight.Bold))

/**
 * Sizes are in sp, so text follows the user's system font scale.
 */
private fun sans(size: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontFamily = Sans, fontSize = size.sp, fontWeight = weight)

private fun mono(size: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontFamily = Mono, fontSize = size.sp, fontWeight = weight)

/** Sans faces for text roles, mono faces for numbers and parameters. */
val AeTypography = AeType(
    screenTitle = sans(26, FontWeight.SemiBold),
    headerTitle = sans(18, FontWeight.SemiBold),
    cardTitle = sans(15, FontWeight.SemiBold),
    bodyLarge = sans(16),
    body = sans(14),
    small = sans(13),
    label = sans(12),
    sectionLabel = sans(11, FontWeight.Medium).copy(letterSpacing = 1.sp),
    tag = sans(11, FontWeight.Medium),
    parameter = mono(15, FontWeight.Medium),
    parameterSmall = mono(13),
    numberHero = TextStyle(fontFamily = MonoBold, fontSize = 56.sp, fontWeight = FontWeight.Bold),
    numberLarge = mono(30, FontWeight.SemiBold),
    numberMedium = mono(22, FontWeight.SemiBold),
    number = mono(15, FontWeight.Medium),
    numberSmall = mono(12),
)
