/*
 * Holds one hand's settled result; stake and payout stay strings such as "0.00", and absent keys
 * take defaults.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BlackjackHandResultDto(
    val hand: Int = 0,
    val total: Int = 0,
    val stake: String = "0.00",
    val outcome: String = "lose",
    val payout: String = "0.00",
)
