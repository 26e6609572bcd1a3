package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

/**
 * kind — phone, card или qr; recipient — номер телефона, карты или QR-payload. amount может
 * отсутствовать, когда сумму задаёт QR.
 */
@Serializable
data class TransferRequest(
    val kind: String,
    val recipient: String,
    val amount: String? = null,
    val comment: String? = null,
)
