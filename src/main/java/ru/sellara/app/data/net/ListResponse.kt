package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Страница списка: элементы и курсор следующей страницы (null — страниц больше нет). */
@Serializable
data class ListResponse<T>(
    val items: List<T> = emptyList(),
    @SerialName("next_cursor") val nextCursor: Long? = null,
)
