/*
 * Holds the service, notify and write characteristic UUIDs that a link uses for one device.
 */
package com.prirovex.bms.ble

import java.util.UUID

data class GattProfile(val service: UUID, val notify: UUID, val write: UUID)
