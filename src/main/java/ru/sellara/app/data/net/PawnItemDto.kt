package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Предмет залога: заявленная и оценочная стоимость, предложение займа и статус. */
@Serializable
data class PawnItemDto(
    @SerialName("item_id") val itemId: String,
    val title: String,
    val description: String = "",
    val category: String = "other",
    @SerialName("photo_url") val photoUrl: String? = null,
    @SerialName("declared_value") val declaredValue: String,
    @SerialName("appraised_value") val appraisedValue: String? = null,
    @SerialName("loan_offer") val loanOffer: String? = null,
    @SerialName("rate_percent") val ratePercent: String? = null,
    @SerialName("term_days") val termDays: Int? = null,
    val status: String,
    @SerialName("appraiser_note") val appraiserNote: String? = null,
    @SerialName("loan_id") val loanId: String? = null,
    val note: String? = null,
)
