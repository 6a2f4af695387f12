package com.prirovex.bms.domain

/** One scan result. */
data class Advertisement(
    val name: String?,
    val address: String,
    val rssi: Int,
    val serviceUuids: List<String>,   // advertised service UUIDs
    val raw: String? = null,
)
