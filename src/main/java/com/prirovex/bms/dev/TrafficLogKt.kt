@file:JvmName("TrafficLogKt")

package com.prirovex.bms.dev

/** Renders bytes as uppercase space-separated hex. */
fun ByteArray.toHex(): String =
    joinToString(" ") { it.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0') }
