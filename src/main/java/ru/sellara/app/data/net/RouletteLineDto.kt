/*
 * Serializable bet outcome: the bet's fields plus a won flag and a string payout.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RouletteLineDto(
    val type: String,
    val value: String,
    val amount: String,
    val won: Boolean,
    val payout: String,
)
