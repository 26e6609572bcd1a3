package ru.sellara.app.ui.betting

import ru.sellara.app.data.net.BetDto
import ru.sellara.app.data.net.MatchDto
import ru.sellara.app.data.net.OddsDto
import ru.sellara.app.domain.Money

data class BettingUiState(
    val tab: BettingTab = BettingTab.MATCHES,
    /** Явное подтверждение 18+ для ставок (локально). */
    val ageConfirmed: Boolean = false,
    val matches: List<MatchDto> = emptyList(),
    val bets: List<BetDto> = emptyList(),
    val selected: Pair<MatchDto, OddsDto>? = null,
    val stakeInput: String = "",
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * Parsed again from stakeInput on every read, never stored.
     */
    val stake: Money? get() = Money.parse(stakeInput)
    /**
     * False while submitting, with nothing selected, or when the stake is null or not positive.
     */
    val canPlace: Boolean get() = !submitting && selected != null && stake?.isPositive == true
}
