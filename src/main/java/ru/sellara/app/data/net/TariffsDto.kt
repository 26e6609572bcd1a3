package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тарифы и лимиты переводов; суммы и процент приходят строками. */
@Serializable
data class TariffsDto(
    @SerialName("fee_percent") val feePercent: String,
    @SerialName("fee_min") val feeMin: String,
    @SerialName("fee_max") val feeMax: String,
    @SerialName("free_transfers_left") val freeTransfersLeft: Int = 0,
    @SerialName("max_amount") val maxAmount: String,
    @SerialName("daily_limit") val dailyLimit: String,
    @SerialName("daily_spent") val dailySpent: String = "0.00",
    @SerialName("outbound_locked") val outboundLocked: Boolean = false,
    @SerialName("outbound_unlocks_at") val outboundUnlocksAt: String? = null,
)
