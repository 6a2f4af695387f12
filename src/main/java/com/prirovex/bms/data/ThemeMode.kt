/*
 * Theme choices, stored by constant name; DARK is the default.
 */
package com.prirovex.bms.data

enum class ThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
}
