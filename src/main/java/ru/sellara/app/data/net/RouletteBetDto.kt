/*
 * Serializable bet whose amount travels as a string, not a number.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RouletteBetDto(
    val type: String,
    val value: String,
    val amount: String,
)
