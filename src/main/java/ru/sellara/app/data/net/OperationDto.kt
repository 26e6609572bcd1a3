package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Account operation item. Amounts are kept as strings. */
@Serializable
data class OperationDto(
    @SerialName("transaction_id") val transactionId: String,
    val type: String,
    val direction: String,
    val amount: String,
    val fee: String = "0.00",
    val title: String,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String,
)
