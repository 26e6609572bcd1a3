/*
 * Serialized bet request with odds_id and expected_price keys; stake is a string, and expected
 * price is optional.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaceBetRequest(
    @SerialName("odds_id") val oddsId: Long,
    val stake: String,
    @SerialName("expected_price") val expectedPrice: String? = null,
)
