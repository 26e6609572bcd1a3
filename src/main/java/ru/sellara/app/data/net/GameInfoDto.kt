/*
 * Decodes game details from JSON; code and title have no defaults, so a payload without either
 * fails to decode.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing max_bets key yields 12, and a missing note yields an empty string.
 */
@Serializable
data class GameInfoDto(
    val code: String,
    val title: String,
    val note: String = "",
    @SerialName("max_bets") val maxBets: Int = 12,
)
