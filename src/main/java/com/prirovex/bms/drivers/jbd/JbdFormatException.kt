package com.prirovex.bms.drivers.jbd

/** A reply whose payload doesn't fit the register layout it claims. */
class JbdFormatException(message: String) : Exception(message)
