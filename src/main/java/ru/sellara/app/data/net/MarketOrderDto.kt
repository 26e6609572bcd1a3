/*
 * Carries one market order decoded by kotlinx.serialization, keeping amount and fee as raw
 * strings.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing auto_release_at key decodes as null through its default.
 */
@Serializable
data class MarketOrderDto(
    @SerialName("order_id") val orderId: String,
    val item: String,
    val amount: String,
    val fee: String,
    val role: String,
    val counterparty: String,
    val status: String,
    @SerialName("auto_release_at") val autoReleaseAt: String? = null,
)
