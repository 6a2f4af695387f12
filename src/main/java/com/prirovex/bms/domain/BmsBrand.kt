package com.prirovex.bms.domain

/**
 * A manufacturer plug-in.
 */
interface BmsBrand {
    /**
     * Key identifying this brand, distinct from the display [name].
     */
    val id: String
    val name: String
    /** Primary advertised service UUID. */
    val serviceUuid: String

    /** Does this advertisement look like one of this brand's BMS? */
    fun matches(advertisement: Advertisement): Boolean

    /** A fresh driver instance. */
    fun create(): BmsDriver
}
