/*
 * Decodes a closed deposit record with kotlinx.serialization, and every field is held as a String.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The deposit_id and balance_after keys map to camelCase properties, and the others keep their
 * names.
 */
@Serializable
data class ClosedDepositDto(
    @SerialName("deposit_id") val depositId: String,
    val status: String,
    val returned: String,
    val penalty: String,
    @SerialName("balance_after") val balanceAfter: String,
)
