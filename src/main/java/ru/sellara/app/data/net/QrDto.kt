/*
 * Serializable QR record; snake_case JSON keys map onto the Kotlin properties.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrDto(
    @SerialName("qr_id")
    val qrId: String,
    val payload: String,
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
