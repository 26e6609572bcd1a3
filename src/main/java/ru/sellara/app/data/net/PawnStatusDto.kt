/*
 * Holds an item's status decoded from JSON, with the id read from the item_id key.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PawnStatusDto(
    @SerialName("item_id") val itemId: String,
    val status: String,
)
