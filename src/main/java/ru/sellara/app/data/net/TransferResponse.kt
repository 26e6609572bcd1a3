package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Результат перевода. */
@Serializable
data class TransferResponse(
    @SerialName("transaction_id") val transactionId: String,
    val status: String,
    val amount: String,
    val fee: String,
    val total: String,
    val recipient: RecipientDto,
    @SerialName("balance_after") val balanceAfter: String,
    @SerialName("created_at") val createdAt: String,
)
