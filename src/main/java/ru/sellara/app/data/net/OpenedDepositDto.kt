package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Открытый вклад. */
@Serializable
data class OpenedDepositDto(
    @SerialName("deposit_id") val depositId: String,
    val product: String,
    val principal: String,
    @SerialName("rate_percent") val ratePercent: String,
    @SerialName("matures_on") val maturesOn: String,
    @SerialName("balance_after") val balanceAfter: String,
)
