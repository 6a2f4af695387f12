/*
 * Builds the dark and light palettes as AeColors values passed by position. The leading boolean is
 * true for dark and false for light. The colours then follow in the same order in both palettes,
 * so the nth colour in one palette is the counterpart of the nth in the other.
 */
package com.prirovex.bms.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The arguments are matched only by position, so adding or reordering a colour here must be done
 * the same way in LightColors.
 */
val DarkColors = AeColors(
    true,
    Color(0xFF0E1315), Color(0xFF172024), Color(0xFF26323A),
    Color(0xFF3A4A52), Color(0xFF121A1D),
    Color(0xFFE8EEF0), Color(0xFF9AA8AE), Color(0xFF3CBED0),
    Color(0xFF0E1315), Color(0xFFFFC27A),
    Color(0xFF3A2A14),
    Color(0xFF5A3A22),
    Color(0xFF8EC5FF),
    Color(0xFF6FE0C4), Color(0xFF173A33),
    Color(0xFF2F5A50), Color(0xFF3CC8A8),
    Color(0xFF1E3550),
    Color(0xFF9FD0FF), Color(0xFFFF8A80),
    Color(0xFF3D1C1C), Color(0xFF6B2E2E),
    Color(0xFFF59E3B), Color(0xFF5AA9F0),
    Color(0xFF4A5A62),
)

/**
 * Keep this list the same length and order as DarkColors.
 */
val LightColors = AeColors(
    false,
    Color(0xFFF4F6F7), Color(0xFFFFFFFF), Color(0xFFDCE2E5),
    Color(0xFFC2CBD0), Color(0xFFFFFFFF),
    Color(0xFF11181B), Color(0xFF5A676D), Color(0xFF138A9C),
    Color(0xFF0E1315), Color(0xFFA0560B),
    Color(0xFFFCEBD5),
    Color(0xFFE9C79F),
    Color(0xFF1F64B5),
    Color(0xFF0E7A62), Color(0xFFDDF3EC),
    Color(0xFF9FD6C6), Color(0xFF12A37F),
    Color(0xFFDCE8F7),
    Color(0xFF1F64B5), Color(0xFFB3261E),
    Color(0xFFFCE4E2), Color(0xFFF1B5AF),
    Color(0xFFC26A12), Color(0xFF2F7BD0),
    Color(0xFFAEB9BE),
)
