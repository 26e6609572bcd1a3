/*
 * Card record read from JSON via kotlinx.serialization, with snake_case keys mapped through
 * SerialName.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only holderName, design and isDefault may be absent when decoding; the other keys are required.
 */
@Serializable
data class CardDto(
    @SerialName("card_id") val cardId: Long,
    @SerialName("pan_masked") val panMasked: String,
    @SerialName("exp_month") val expMonth: Int,
    @SerialName("exp_year") val expYear: Int,
    @SerialName("holder_name") val holderName: String = "",
    val design: String = "default",
    @SerialName("is_default") val isDefault: Boolean = false,
    val status: String,
)
