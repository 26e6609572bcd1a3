/*
 * Decodes one product entry from JSON with kotlinx.serialization, mapping snake_case keys onto
 * Kotlin properties.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Rates and amounts stay strings as received; a missing maxAmount decodes as null, a missing
 * penalty as "0.00".
 */
@Serializable
data class DepositProductDto(
    val code: String,
    val title: String,
    @SerialName("rate_percent") val ratePercent: String,
    @SerialName("term_days") val termDays: Int,
    @SerialName("min_amount") val minAmount: String,
    @SerialName("max_amount") val maxAmount: String? = null,
    @SerialName("early_close_penalty_percent") val earlyClosePenaltyPercent: String = "0.00",
)
