package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Данные выпущенной карты. */
@Serializable
data class IssuedCardDto(
    @SerialName("card_id") val cardId: Long,
    val pan: String,
    val cvc: String,
    @SerialName("pan_masked") val panMasked: String,
    @SerialName("exp_month") val expMonth: Int,
    @SerialName("exp_year") val expYear: Int,
    @SerialName("holder_name") val holderName: String,
)
