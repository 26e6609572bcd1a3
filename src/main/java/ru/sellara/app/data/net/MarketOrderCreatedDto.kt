/*
 * Models the JSON payload for a created market order.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A payload without auto_release_hours decodes to 72; any other missing key fails decoding.
 */
@Serializable
data class MarketOrderCreatedDto(
    @SerialName("order_id") val orderId: String,
    val item: String,
    val amount: String,
    val fee: String,
    val status: String,
    @SerialName("auto_release_hours") val autoReleaseHours: Int = 72,
)
