/*
 * Unit checks of DepositsUiState.canOpen for the Classic product, which has a 5000.00 minimum,
 * with a balance of 8000.
 */
package ru.sellara.app.ui.deposits

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.sellara.app.data.net.DepositProductDto
import ru.sellara.app.domain.Money

/** DepositsUiState.canOpen: a product, a parsed amount, the minimum and the balance (both inclusive), not while submitting. */
class DepositsRulesTest {
    private val classic = DepositProductDto("classic", "Классический", "12.00", 90, "5000.00")
    private fun state(amount: String, product: DepositProductDto? = classic, submitting: Boolean = false) =
        DepositsUiState(selected = product, amountInput = amount, balance = Money.parse("8000")!!, isSubmitting = submitting)

    @Test
    fun canOpen() {
        assertFalse(state("6000", product = null).canOpen)
        assertFalse(state("abc").canOpen)
        // Both bounds are inclusive: 5000 and 8000,00 open, while 4999,99 and 8000,01 do not.
        assertFalse(state("4999,99").canOpen)
        assertTrue(state("5000").canOpen)
        assertTrue(state("8000,00").canOpen)
        assertFalse(state("8000,01").canOpen)
        assertFalse(state("6000", submitting = true).canOpen)
        // A minimum that does not parse sets no lower bound, so 0,01 may open.
        assertTrue(state("0,01", product = classic.copy(minAmount = "—")).canOpen)
    }
}
