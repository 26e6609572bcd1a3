/*
 * Holds one blackjack round decoded with kotlinx.serialization, where every field except round_id
 * has a default, so a payload without those keys still decodes.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlackjackRoundDto(
    @SerialName("round_id") val roundId: String,
    val status: String = "active",
    val stake: String = "0.00",
    val payout: String = "0.00",
    val table: BlackjackTableDto = BlackjackTableDto(),
    val result: BlackjackResultDto? = null,
    @SerialName("balance_after") val balanceAfter: String? = null,
    val fair: RoundFairDto = RoundFairDto(),
) {
    /**
     * Any status other than "active" counts as finished, including unknown values, and a missing
     * status defaults to "active", so the round reads as unfinished.
     */
    val finished: Boolean get() = status != "active"
}
