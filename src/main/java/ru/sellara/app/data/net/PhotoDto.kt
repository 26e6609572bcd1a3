/*
 * Photo record for serialization; width, height and bytes default to zero when absent.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class PhotoDto(
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
    val bytes: Long = 0,
)
