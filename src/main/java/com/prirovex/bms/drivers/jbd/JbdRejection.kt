package com.prirovex.bms.drivers.jbd

/** Why a frame was dropped before decoding. */
enum class JbdRejection { GARBAGE, BAD_END, BAD_CHECKSUM, ERROR_STATUS }
