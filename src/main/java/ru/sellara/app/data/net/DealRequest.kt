package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

/** Тело запроса сделки: ставка в виде строки. */
@Serializable
data class DealRequest(
    val stake: String,
)
