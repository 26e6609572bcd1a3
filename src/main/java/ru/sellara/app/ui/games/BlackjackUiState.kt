package ru.sellara.app.ui.games

import ru.sellara.app.data.net.BlackjackRoundDto
import ru.sellara.app.domain.Money

/**
 * ui-state блэкджека. Until refresh loads limits, maxStake is ZERO, so dealing stays blocked.
 */
data class BlackjackUiState(
    val balance: Money = Money.ZERO,
    /** Текущая раздача: сыгранная, идущая или возобновлённая из каталога. */
    val round: BlackjackRoundDto? = null,
    val chip: Int = 100,         // выбранный размер "фишки"
    val minStake: Money = Money.ZERO,
    val maxStake: Money = Money.ZERO,
    val busy: Boolean = false,
    val error: String? = null,
) {
    /** Ставка на раздачу — номинал выбранной фишки. */
    val stake: Money get() = Money.of(chip.toBigDecimal())
    /** Раздача открыта: вместо фишек показываются действия. */
    val inGame: Boolean get() = round?.finished == false
    val canDeal: Boolean get() = !inGame && !busy && stake >= minStake && stake <= maxStake
}
