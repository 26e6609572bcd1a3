/*
 * Describes an item to publish as a kotlinx.serialization JSON body.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent kind, quantity or delivery_hours keys decode as service, 1 and 24.
 */
@Serializable
data class PublishItemRequest(
    val category: String,
    val title: String,
    val description: String,
    val price: String,
    val kind: String = "service",
    val quantity: Int = 1,
    @SerialName("delivery_hours") val deliveryHours: Int = 24,
)
