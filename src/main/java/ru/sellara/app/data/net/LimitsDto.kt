/*
 * Decodes the outbound lock state; each field has a default, so absent JSON keys give unlocked, no
 * unlock time and zero days.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LimitsDto(
    @SerialName("outbound_locked") val outboundLocked: Boolean = false,
    @SerialName("outbound_unlocks_at") val outboundUnlocksAt: String? = null,
    @SerialName("lock_days") val lockDays: Int = 0,
)
