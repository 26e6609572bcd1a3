package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Новые лимиты ответственной игры; null оставляет лимит прежним. */
@Serializable
data class LimitsRequest(
    @SerialName("single_stake_max") val singleStakeMax: String? = null,
    @SerialName("daily_loss_max") val dailyLossMax: String? = null,
)
