/*
 * Describes a decoded games catalog: game list, stake bounds, limits, fairness data and an
 * optional active blackjack round, with a default for each field.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to camelCase properties; stakes stay decimal strings.
 */
@Serializable
data class GamesCatalogDto(
    val enabled: Boolean = true,
    val games: List<GameInfoDto> = emptyList(),
    @SerialName("min_stake") val minStake: String = "10.00",
    @SerialName("max_stake") val maxStake: String = "5000.00",
    val limits: GameLimitsDto = GameLimitsDto(),
    val fairness: FairnessDto = FairnessDto(),
    @SerialName("active_round") val activeRound: BlackjackRoundDto? = null
)
