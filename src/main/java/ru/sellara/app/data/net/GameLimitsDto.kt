package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Лимиты ответственной игры. */
@Serializable
data class GameLimitsDto(
    @SerialName("single_stake_max") val singleStakeMax: String = "1000.00",
    @SerialName("daily_loss_max") val dailyLossMax: String = "5000.00",
    @SerialName("lost_today") val lostToday: String = "0.00",
    @SerialName("self_excluded_until") val selfExcludedUntil: String? = null,
)
