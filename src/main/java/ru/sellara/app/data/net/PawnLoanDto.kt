/*
 * Holds one pawn loan decoded from JSON, mapping snake_case keys onto camelCase properties.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Amounts, rate and date stay strings; a missing overdue key decodes as false.
 */
@Serializable
data class PawnLoanDto(
    @SerialName("loan_id") val loanId: String,
    val item: String,
    val principal: String,
    val interest: String,
    @SerialName("payoff_total") val payoffTotal: String,
    @SerialName("rate_percent") val ratePercent: String,
    @SerialName("due_on") val dueOn: String,
    val overdue: Boolean = false,
    val status: String,
)
