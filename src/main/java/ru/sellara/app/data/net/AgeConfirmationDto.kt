/*
 * Request body that serializes one boolean under the JSON key age_confirmed.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class AgeConfirmationDto(@SerialName("age_confirmed") val ageConfirmed: Boolean)
