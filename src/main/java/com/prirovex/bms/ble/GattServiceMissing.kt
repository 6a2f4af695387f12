/*
 * Exception carrying the service map discovered when the expected service is not found.
 */
package com.prirovex.bms.ble

import java.util.UUID

class GattServiceMissing(val services: Map<UUID, List<UUID>>) : Exception("Service not found")
