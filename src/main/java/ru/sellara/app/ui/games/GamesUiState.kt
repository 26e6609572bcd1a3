/*
 * Holds one snapshot of the games screen state: loading and error flags, balance, limits, fairness
 * data, round history and any revealed seed. The defaults describe a screen that is still loading,
 * with zero balance and no active round.
 */
package ru.sellara.app.ui.games

import ru.sellara.app.data.net.FairnessDto
import ru.sellara.app.data.net.GameLimitsDto
import ru.sellara.app.data.net.GameRoundDto
import ru.sellara.app.data.net.RevealedSeedDto
import ru.sellara.app.domain.Money

data class GamesUiState(
    val loading: Boolean = true,
    val enabled: Boolean = true,
    val ageConfirmed: Boolean = false,
    val balance: Money = Money.ZERO,
    val limits: GameLimitsDto = GameLimitsDto(),
    val fairness: FairnessDto = FairnessDto(),
    val history: List<GameRoundDto> = emptyList(),
    val seedRevealed: RevealedSeedDto? = null,
    val hasActiveRound: Boolean = false,
    val rotating: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
) {
    /**
     * True whenever the limits carry any self-exclusion end time; that time is not compared with
     * the current time here.
     */
    val selfExcluded: Boolean get() = limits.selfExcludedUntil != null
}
