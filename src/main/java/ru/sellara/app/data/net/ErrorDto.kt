package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

/** Единый формат ошибок, которые отдаёт бэкенд. */
@Serializable
data class ErrorDto(
    val error: String = "error",
    val message: String = "Что-то пошло не так",
    val details: Map<String, String> = emptyMap(),
)
