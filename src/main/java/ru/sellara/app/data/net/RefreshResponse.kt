/*
 * Maps a JSON body whose only declared field, tokens, deserializes into TokensDto.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val tokens: TokensDto,
)
