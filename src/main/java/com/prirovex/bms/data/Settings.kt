/*
 * Immutable app preferences whose defaults fill in for unstored values; refreshSeconds is expected
 * in REFRESH_CHOICES.
 */
package com.prirovex.bms.data

import com.prirovex.bms.domain.BmsDevice

data class Settings(
    val autoConnect: Boolean = true,
    val refreshSeconds: Int = 2,
    val theme: ThemeMode = ThemeMode.DARK,
    val tempUnit: TempUnit = TempUnit.CELSIUS,
    val lastDevice: BmsDevice? = null,
) {
    companion object {
        val REFRESH_CHOICES = listOf(1, 2, 5)
    }
}
