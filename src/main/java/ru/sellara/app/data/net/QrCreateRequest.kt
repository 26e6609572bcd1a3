/*
 * Request body for creating a QR code; unless set, it has no amount or comment, is single use and
 * has a 60-minute ttl.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrCreateRequest(
    val amount: String? = null,
    val comment: String? = null,
    @SerialName("single_use") val singleUse: Boolean = true,
    @SerialName("ttl_minutes") val ttlMinutes: Int = 60,
)
