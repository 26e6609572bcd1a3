/*
 * Serializable record of a published item, with item_id and listing_fee mapped from snake_case
 * keys and prices kept as strings.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishedItemDto(
    @SerialName("item_id") val itemId: String,
    val title: String,
    val price: String,
    @SerialName("listing_fee") val listingFee: String,
    val status: String,
)
