/*
 * Holds a decoded registration reply, with user_id and account_id mapped to camelCase properties;
 * only limits may be absent, falling back to a default LimitsDto.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    @SerialName("user_id") val userId: String,
    @SerialName("account_id") val accountId: String,
    val phone: String,
    val balance: String,
    val limits: LimitsDto = LimitsDto(),
    val tokens: TokensDto,
)
