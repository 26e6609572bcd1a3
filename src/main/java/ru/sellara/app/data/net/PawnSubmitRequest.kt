/*
 * Request body for submitting a pawn item: the declared value is sent as text under
 * declared_value, and the optional photo link under photo_url.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PawnSubmitRequest(
    val title: String,
    val description: String,
    @SerialName("declared_value") val declaredValue: String,
    val category: String = "other",
    @SerialName("photo_url") val photoUrl: String? = null,
)
