/*
 * Models one marketplace listing as JSON read or written by kotlinx.serialization.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
data class MarketItemDto(
    @SerialName("item_id") val itemId: String,
    val title: String,
    val description: String,
    val price: String,
    val kind: String,
    val category: String,
    val seller: String,
    val available: Int,
    @SerialName("delivery_hours") val deliveryHours: Int,
)
