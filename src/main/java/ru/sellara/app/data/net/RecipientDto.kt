/*
 * Serializable recipient record; only name is required, and absent fields decode as null.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RecipientDto(
    val name: String,
    val masked: String? = null,
    val amount: String? = null,
    val comment: String? = null,
)
