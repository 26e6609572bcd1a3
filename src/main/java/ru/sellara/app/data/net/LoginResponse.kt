/*
 * Decodes the login reply, pairing the signed-in user with their tokens.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val user: LoginUserDto,
    val tokens: TokensDto,
)
