/*
 * Builds the text for redeeming a loan inside a row, with the loan's payoff total formatted as
 * money.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.sellara.app.data.net.PawnLoanDto
import ru.sellara.app.domain.Money

internal class PawnLoanCardPayoffLabel(private val loan: PawnLoanDto) {
    @Composable
    fun RowScope.Content() {
        // When parsing yields null, the raw payoffTotal string is shown unformatted instead.
        val payoff = Money.parse(loan.payoffTotal)
        Text(
            "Выкупить за " + (payoff?.format() ?: loan.payoffTotal)
        )
    }
}
