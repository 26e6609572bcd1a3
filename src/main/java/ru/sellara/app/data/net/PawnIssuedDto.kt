/*
 * Decodes a JSON object with six string fields, four of them under snake_case keys.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is absent.
 */
@Serializable
data class PawnIssuedDto(
    @SerialName("loan_id") val loanId: String,
    val item: String,
    val issued: String,
    @SerialName("rate_percent") val ratePercent: String,
    @SerialName("due_on") val dueOn: String,
    @SerialName("balance_after") val balanceAfter: String,
)
