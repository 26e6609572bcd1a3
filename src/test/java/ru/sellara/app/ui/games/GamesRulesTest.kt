/*
 * Checks the games' rules without any screen. The roulette table may spin only with a non-empty
 * total inside its limits and no spin running. Bet kinds and values are turned into labels, and
 * card codes map to rank, suit and colour over a six-deck shoe. The blackjack table may deal only
 * with a chip inside its limits, no active round and no request in flight. Each test starts from
 * one passing state and copies it with a single condition broken.
 */
package ru.sellara.app.ui.games

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.sellara.app.data.net.BlackjackRoundDto
import ru.sellara.app.domain.Money

/** The rules the games rest on: stakes against limits, spot titles, card codes and dealing. */
class GamesRulesTest {
    /**
     * The !! makes any string that Money can't parse fail the test at once.
     */
    private fun m(raw: String) = Money.parse(raw)!!

    @Test
    fun spinNeedsBetsWithinTheStakeLimitsAndNoSpinRunning() {
        val red = BetSpot("color", "red", "Красное")
        val seven = BetSpot("straight", "7", "7")
        val table = RouletteUiState(minStake = m("10"), maxStake = m("1000"))
        // 100 + 50 = 150 lies inside 10..1000, so this copy passes every rule.
        val bets = table.copy(bets = mapOf(red to m("100"), seven to m("50")))

        assertEquals(Money.ZERO, table.totalStake)
        assertFalse(table.canSpin)
        assertEquals("150,00\u00A0КР", bets.totalStake.format())
        assertTrue(bets.canSpin)
        // Each copy breaks one rule: a spin already running, then a maximum of 100 under the 150
        // total, then a minimum of 200 over it.
        assertFalse(bets.copy(spinning = true).canSpin)
        assertFalse(bets.copy(maxStake = m("100")).canSpin)
        assertFalse(bets.copy(minStake = m("200")).canSpin)
        // Before the limits load, the maximum is zero and nothing spins.
        assertFalse(RouletteUiState(bets = bets.bets).canSpin)
    }

    @Test
    fun spotTitlesNameEveryKindOfBet() {
        assertEquals("Номер 17", spotTitle("straight", "17"))
        assertEquals("Колонка 2", spotTitle("column", "2"))
        assertEquals("Дюжина 3", spotTitle("dozen", "3"))
        assertEquals("1-18", spotTitle("range", "low"))
        assertEquals("19-36", spotTitle("range", "high"))
        assertEquals("Чёт", spotTitle("parity", "even"))
        assertEquals("Нечет", spotTitle("parity", "odd"))
        assertEquals("Красное", spotTitle("color", "red"))
        assertEquals("Чёрное", spotTitle("color", "black"))
        assertEquals("split", spotTitle("split", "1-2"))
    }

    @Test
    fun cardCodesGiveRankSuitAndColourAcrossTheShoe() {
        // The cases fit rank = code % 13, with 0 the ace, and a suit for each block of 13 within a
        // deck. For example, 27 % 13 = 1 gives 2, and 27 falls in 26..38, diamonds; 311 % 52 = 51
        // is the last club.
        assertEquals("Т♠", cardRank(0) + cardSuit(0))
        assertEquals("2♦", cardRank(27) + cardSuit(27))
        assertEquals("К♣", cardRank(51) + cardSuit(51))
        assertEquals("10♥", cardRank(22) + cardSuit(22))
        assertEquals(listOf(false, true, true, false), listOf(0, 13, 26, 39).map(::cardIsRed))
        // Six decks: code 52 starts the next deck with the ace of spades again, 311 ends the shoe.
        assertEquals("Т♠", cardRank(52) + cardSuit(52))
        assertEquals("К♣", cardRank(311) + cardSuit(311))
    }

    @Test
    fun dealNeedsTheChipWithinLimitsNoOpenHandAndNoRequest() {
        val table = BlackjackUiState(chip = 100, minStake = m("10"), maxStake = m("1000"))

        assertTrue(table.canDeal)
        assertTrue(table.copy(round = BlackjackRoundDto("r1", status = "lost")).canDeal)
        // Only an active round blocks a new deal; a finished one such as lost does not.
        assertFalse(table.copy(round = BlackjackRoundDto("r1", status = "active")).canDeal)
        assertFalse(table.copy(busy = true).canDeal)
        // A chip of 500 over a maximum of 100, then a chip of 10 under a minimum of 50.
        assertFalse(table.copy(chip = 500, maxStake = m("100")).canDeal)
        assertFalse(table.copy(chip = 10, minStake = m("50")).canDeal)
        // The default state is refused too.
        assertFalse(BlackjackUiState().canDeal)
    }
}
