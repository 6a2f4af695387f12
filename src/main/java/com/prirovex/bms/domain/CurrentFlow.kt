package com.prirovex.bms.domain

enum class CurrentFlow {
    CHARGING, DISCHARGING, IDLE;

    companion object {
        /** Current magnitudes below this many amps read as idle. */
        const val IDLE_THRESHOLD_A = 0.2

        /**
         * Exactly ±0.2 A counts as flowing; only smaller magnitudes read as idle.
         */
        fun of(current: Double): CurrentFlow = when {
            current >= IDLE_THRESHOLD_A -> CHARGING
            current <= -IDLE_THRESHOLD_A -> DISCHARGING
            else -> IDLE
        }
    }
}
