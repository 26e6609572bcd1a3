/*
 * Holds a blackjack table's state as decoded by kotlinx.serialization: dealer cards and total,
 * player hands, the active hand and the allowed actions.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a key still decodes; active defaults to -1, which
 * matches no index in hands.
 */
@Serializable
data class BlackjackTableDto(
    val dealer: List<Int> = emptyList(),
    @SerialName("dealer_total") val dealerTotal: Int = 0,
    @SerialName("dealer_hidden") val dealerHidden: Boolean = false,
    val hands: List<BlackjackHandDto> = emptyList(),
    val active: Int = -1,
    val actions: List<String> = emptyList(),
)
