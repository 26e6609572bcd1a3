/*
 * Wraps the roulette bets in a serializable body under the key "bets".
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class SpinRequest(val bets: List<RouletteBetDto>)
