package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// веб: { order_id, status, paid_to_seller?, fee?, burned?, unfrozen? }
@Serializable
data class MarketOrderResultDto(
    @SerialName("order_id") val orderId: String,
    val status: String,
    @SerialName("paid_to_seller") val paidToSeller: String? = null,
    val fee: String? = null,
    val burned: String? = null,
    val unfrozen: String? = null,
)
