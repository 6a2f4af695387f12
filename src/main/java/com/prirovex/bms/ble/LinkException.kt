/*
 * A plain Exception subclass that carries only its message text.
 */
package com.prirovex.bms.ble

class LinkException(message: String) : Exception(message)
