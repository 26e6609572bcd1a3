/*
 * Holds a user profile read from or written as JSON.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing age_confirmed key decodes as false.
 */
@Serializable
data class ProfileDto(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String,
    val phone: String,
    @SerialName("age_confirmed") val ageConfirmed: Boolean = false,
)
