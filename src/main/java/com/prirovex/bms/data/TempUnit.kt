/*
 * Temperature unit choices, stored by constant name; CELSIUS is the default.
 */
package com.prirovex.bms.data

enum class TempUnit {
    CELSIUS,
    FAHRENHEIT,
}
