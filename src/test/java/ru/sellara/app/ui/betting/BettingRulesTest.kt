/*
 * Unit checks of BettingUiState.canPlace and of statusLabel, which turns a bet status and payout
 * string into display text.
 */
package ru.sellara.app.ui.betting

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.sellara.app.data.net.MatchDto
import ru.sellara.app.data.net.OddsDto

/** BettingUiState.canPlace and the labels of a bet's status. */
class BettingRulesTest {
    /**
     * One outcome at price 2.10, paired with its match as the selection that canPlace requires.
     */
    private val odds = OddsDto(101, "1x2", "home", price = "2.10")
    private val pick = MatchDto("match1", "Спартак", "ЦСКА", listOf(odds)) to odds

    @Test
    fun canPlace() {
        assertTrue(BettingUiState(selected = pick, stakeInput = "100").canPlace)
        assertFalse(BettingUiState(selected = pick, stakeInput = "100", submitting = true).canPlace)
        assertFalse(BettingUiState(stakeInput = "100").canPlace)
        // Placing needs both a selection and a stake, and is refused while a bet is already being
        // submitted.
        assertFalse(BettingUiState(selected = pick, stakeInput = "").canPlace)
        // "0,00" parses to zero and still blocks placing, so the stake must be positive.
        assertFalse(BettingUiState(selected = pick, stakeInput = "0,00").canPlace)
    }

    @Test
    fun statusLabels() {
        assertEquals("В игре", statusLabel("placed", ""))
        // A won bet formats its payout as money, e.g. "1050.00" becomes 1 050,00 КР.
        assertEquals("Выигрыш 1\u202F050,00\u00A0КР", statusLabel("won", "1050.00"))
        // An empty payout leaves only the prefix with its trailing space.
        assertEquals("Выигрыш ", statusLabel("won", ""))
        assertEquals("Не сыграла", statusLabel("lost", ""))
        assertEquals("Возврат", statusLabel("void", ""))
        // An unmapped status is shown as its raw code.
        assertEquals("cashed_out", statusLabel("cashed_out", ""))
    }
}
