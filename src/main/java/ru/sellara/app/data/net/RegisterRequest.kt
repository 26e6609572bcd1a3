/*
 * Serializes phone, password, display_name and birth_date, the last defaulting to null so callers
 * may omit it.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val phone: String,
    val password: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("birth_date") val birthDate: String? = null,
)
