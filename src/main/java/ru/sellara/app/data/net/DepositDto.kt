/*
 * Decodes one deposit record from JSON with snake_case keys, keeping every amount, rate and date
 * as a string for callers to parse.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so decoding fails if any key is missing.
 */
@Serializable
data class DepositDto(
    @SerialName("deposit_id") val depositId: String,
    val title: String,
    val principal: String,
    val balance: String,
    @SerialName("accrued_total") val accruedTotal: String,
    @SerialName("rate_percent") val ratePercent: String,
    @SerialName("opened_at") val openedAt: String,
    @SerialName("matures_on") val maturesOn: String,
    val status: String,
)
