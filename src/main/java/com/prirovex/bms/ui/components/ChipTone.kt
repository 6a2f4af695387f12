package com.prirovex.bms.ui.components

/** Chip tone — success / neutral / danger. */
enum class ChipTone { OK, NEUTRAL, ERROR }
