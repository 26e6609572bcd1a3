/*
 * Decodes a spin outcome from JSON, mapping snake_case keys and falling back to defaults for lines
 * and fair when they are missing.
 */
package ru.sellara.app.data.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpinResultDto(
    @SerialName("round_id") val roundId: String,
    val pocket: Int,
    val color: String,
    val stake: String,
    val payout: String,
    val net: String,
    val lines: List<RouletteLineDto> = emptyList(),
    @SerialName("balance_after") val balanceAfter: String,
    val fair: RoundFairDto = RoundFairDto(),
) {
    /**
     * Net is parsed from text, and text that is not a number counts as zero, so "-2.5" gives false
     * and "1.5" gives true.
     */
    val won: Boolean get() = (net.toDoubleOrNull() ?: 0.0) > 0.0
}
