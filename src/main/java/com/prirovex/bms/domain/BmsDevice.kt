package com.prirovex.bms.domain

/** A BMS to connect to. */
data class BmsDevice(
    val name: String,
    val address: String,
    val brandId: String? = null,
)
