/*
 * Holds one game round decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties and reading an integer pocket from the free-form result on each access.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keys result, fair and created_at may be missing because they have defaults, and amounts stay
 * strings. Pocket has no backing field, so it is never serialized, and it is null when result
 * isn't an object or pocket isn't an integer.
 */
@Serializable
data class GameRoundDto(
    @SerialName("round_id") val roundId: String,
    val game: String,
    val status: String,
    val stake: String,
    val payout: String,
    val net: String,
    val result: JsonElement? = null,
    val fair: RoundFairDto = RoundFairDto(),
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** Значение pocket из result, если оно числовое. */
    val pocket: Int? get() = (result as? JsonObject)
        ?.get("pocket")?.jsonPrimitive?.content?.toIntOrNull()
}
