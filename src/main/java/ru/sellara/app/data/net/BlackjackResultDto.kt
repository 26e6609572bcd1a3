/*
 * Carries a blackjack round's result as decoded JSON: the dealer's total and bust flag, results
 * for each hand, and the payout as text.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that lacks any of them still decodes.
 */
@Serializable
data class BlackjackResultDto(
    @SerialName("dealer_total") val dealerTotal: Int = 0,
    @SerialName("dealer_bust") val dealerBust: Boolean = false,
    val hands: List<BlackjackHandResultDto> = emptyList(),
    val payout: String = "0.00",
)
