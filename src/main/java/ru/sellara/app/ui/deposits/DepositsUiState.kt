/*
 * Holds the deposits screen state and derives from the chosen product, the typed amount and the
 * balance whether a deposit may be opened.
 */
package ru.sellara.app.ui.deposits

import ru.sellara.app.data.net.DepositDto
import ru.sellara.app.data.net.DepositProductDto
import ru.sellara.app.domain.Money

data class DepositsUiState(
    val products: List<DepositProductDto> = emptyList(),
    val deposits: List<DepositDto> = emptyList(),
    val selected: DepositProductDto? = null,
    val amountInput: String = "",
    val balance: Money = Money.ZERO,
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * Parsed again on every read; a null result makes canOpen false.
     */
    val amount: Money? get() = Money.parse(amountInput)
    val canOpen: Boolean
        get() {
            val sel = selected ?: return false
            val a = amount ?: return false
            // A minAmount that does not parse means no minimum.
            val min = Money.parse(sel.minAmount) ?: Money.ZERO
            // Both bounds are inclusive, so an amount equal to the minimum or to the whole balance
            // passes; opening stays blocked while a submission runs.
            return !isSubmitting && a >= min && a <= balance
        }
}
