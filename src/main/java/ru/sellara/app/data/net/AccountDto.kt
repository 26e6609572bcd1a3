package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `balance`/`hold_balance` приходят строками, а не JSON-числами. */
@Serializable
data class AccountDto(
    @SerialName("account_id") val accountId: String,
    val balance: String,
    @SerialName("hold_balance") val holdBalance: String = "0.00",
    val currency: String = "KR",
)
