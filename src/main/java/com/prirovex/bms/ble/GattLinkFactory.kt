/*
 * Builds a GattLink for one device address with its chosen profile.
 */
package com.prirovex.bms.ble

fun interface GattLinkFactory {
    fun create(address: String, profile: GattProfile): GattLink
}
