/*
 * Serializable pair of product and amount, with amount kept as a string.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class OpenDepositRequest(val product: String, val amount: String)
