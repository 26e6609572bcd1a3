/*
 * Models one blackjack hand for kotlinx.serialization; every field has a default, so absent keys
 * still decode.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class BlackjackHandDto(
    val cards: List<Int> = emptyList(),
    val total: Int = 0,
    val soft: Boolean = false,
    val stake: String = "0.00",
    val status: String = "active",
    val split: Boolean = false,
)
