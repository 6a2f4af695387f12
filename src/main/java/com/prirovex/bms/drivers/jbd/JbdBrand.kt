/*
 * Tells the discovery layer how to recognise a JBD pack: a fixed id, name and service UUID, plus a
 * test on an advertisement. Each create call builds a new JbdDriver that shares the given scope,
 * link factory and optional traffic log.
 */
package com.prirovex.bms.drivers.jbd

import com.prirovex.bms.ble.GattLinkFactory
import com.prirovex.bms.ble.GattProfile
import com.prirovex.bms.ble.uuid16
import com.prirovex.bms.dev.TrafficLog
import com.prirovex.bms.domain.Advertisement
import com.prirovex.bms.domain.BmsBrand
import com.prirovex.bms.domain.BmsDriver
import kotlinx.coroutines.CoroutineScope

/** Identity and discovery rules for JBD (Xiaoxiang) packs. */
class JbdBrand(
    private val scope: CoroutineScope,
    private val links: GattLinkFactory,
    private val log: TrafficLog?,
) : BmsBrand {

    override val id = ID
    override val name = "JBD"
    override val serviceUuid: String = SERVICE

    /**
     * Delegates to the companion so the same rule can be used without an instance.
     */
    override fun matches(advertisement: Advertisement): Boolean = Companion.matches(advertisement)

    override fun create(): BmsDriver = JbdDriver(scope, links, log)

    companion object {
        const val ID = "jbd"

        val PROFILE = GattProfile(
            uuid16(0xFF00),
            uuid16(0xFF01),
            uuid16(0xFF02),
        )

        private val SERVICE = PROFILE.service.toString()

        // The ^ anchors the match to the start of the trimmed name, ignoring case. For example,
        // "SP04S020" matches through sp\d{2}s, while "MySP04S" does not.
        private val NAME = Regex("^(jbd|xiaoxiang|sp\\d{2}s|dp\\d{2}s|up\\d{2}s|db\\d{2}s)", RegexOption.IGNORE_CASE)

        /** Matches on the advertised service UUID or, failing that, on the advertised name. */
        fun matches(advertisement: Advertisement): Boolean =
            SERVICE in advertisement.serviceUuids ||
                advertisement.name?.trim()?.let { NAME.containsMatchIn(it) } == true
    }
}
