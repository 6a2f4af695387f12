package com.prirovex.bms.domain

/** Identity the driver resolved for a connected BMS. */
data class BmsInfo(
    val brand: String,
    val model: String?,
    val chemistry: String?,
)
