/*
 * Decodes fairness data from JSON, mapping snake_case keys onto the properties.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty values or zero.
 */
@Serializable
data class FairnessDto(
    @SerialName("server_seed_hash") val serverSeedHash: String = "",
    @SerialName("client_seed") val clientSeed: String = "",
    val nonce: Int = 0,
    val revealed: List<RevealedSeedDto> = emptyList(),
)
