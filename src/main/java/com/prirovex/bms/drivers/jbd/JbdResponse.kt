package com.prirovex.bms.drivers.jbd

/** One parsed read response; [register] tells which block [data] holds. */
class JbdResponse(val register: Int, val data: ByteArray)
