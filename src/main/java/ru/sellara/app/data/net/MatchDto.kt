package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Матч линии со своими коэффициентами. */
@Serializable
data class MatchDto(
    @SerialName("match_id") val matchId: String,
    @SerialName("home_team") val homeTeam: String,
    @SerialName("away_team") val awayTeam: String,
    val odds: List<OddsDto> = emptyList(),
)
