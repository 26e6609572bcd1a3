/*
 * Holds a decoded JSON reply with a loan's status, paid amount, interest and resulting balance.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is required; amounts stay unparsed strings.
 */
@Serializable
data class PawnRedeemedDto(
    @SerialName("loan_id") val loanId: String,
    val status: String,
    val paid: String,
    val interest: String,
    @SerialName("balance_after") val balanceAfter: String,
)
