/*
 * Enumerates the protection states a BmsSnapshot can report, pairing each with a fixed English
 * message for display; declaration order sets each entry's ordinal.
 */
package com.prirovex.bms.domain

/** Active BMS protection states, each with a user-facing message. */
enum class Protection(val message: String) {
    /**
     * Cell entries concern a single cell, unlike the PACK entries that cover the whole battery
     * voltage.
     */
    CELL_OVERVOLTAGE("Cell voltage too high"),
    CELL_UNDERVOLTAGE("Cell voltage too low"),
    PACK_OVERVOLTAGE("Battery voltage too high"),
    PACK_UNDERVOLTAGE("Battery voltage too low"),
    CHARGE_OVER_TEMPERATURE("Too hot to charge"),
    CHARGE_UNDER_TEMPERATURE("Too cold to charge"),
    DISCHARGE_OVER_TEMPERATURE("Too hot to discharge"),
    DISCHARGE_UNDER_TEMPERATURE("Too cold to discharge"),
    CHARGE_OVERCURRENT("Charge current too high"),
    DISCHARGE_OVERCURRENT("Discharge current too high"),
    SHORT_CIRCUIT("Short circuit detected"),
    FRONT_END_IC_ERROR("BMS measurement chip error"),
    MOS_SOFTWARE_LOCK("Outputs switched off by BMS software"),
}
