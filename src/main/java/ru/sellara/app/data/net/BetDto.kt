/*
 * Holds one bet record decoded from JSON by kotlinx.serialization, keeping amounts, price and
 * timestamps as strings. Decoding fails if bet_id, status or stake is missing.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional keys that are absent decode to null through their defaults.
 */
@Serializable
data class BetDto(
    @SerialName("bet_id") val betId: String,
    val status: String,
    val stake: String,
    val price: String? = null,
    @SerialName("potential_payout") val potentialPayout: String? = null,
    val payout: String? = null,
    val match: String? = null,
    val market: String? = null,
    val outcome: String? = null,
    val score: String? = null,
    @SerialName("balance_after") val balanceAfter: String? = null,
    @SerialName("placed_at") val placedAt: String? = null,
)
