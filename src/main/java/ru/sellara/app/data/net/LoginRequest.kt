package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса входа. */
@Serializable
data class LoginRequest(
    val phone: String,
    val password: String,
    @SerialName("device_name")
    val deviceName: String? = null,
)
