/*
 * Describes one serializable odds entry: JSON odds_id maps to oddsId, and a missing line decodes
 * as "0.00".
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OddsDto(
    @SerialName("odds_id") val oddsId: Long,
    val market: String,
    val outcome: String,
    val line: String = "0.00",
    val price: String,
)
