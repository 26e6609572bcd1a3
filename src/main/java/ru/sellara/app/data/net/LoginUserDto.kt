package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Пользователь из ответа login. */
@Serializable
data class LoginUserDto(
    @SerialName("display_name")
    val displayName: String,
    val phone: String,
)
