/*
 * Renders one loan row of a lazy list, shown as a card that is busy while the shared state's
 * busyId equals this loan's id; index must lie within items.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import ru.sellara.app.data.net.PawnLoanDto

internal class PawnLoanItemContent(
    private val items: List<PawnLoanDto>,
    private val viewModel: PawnViewModel,
    private val stateDelegate: State<PawnUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val loan = items[index]
        val state by stateDelegate
        // Keyed on view model and loan, so recompositions reuse one redeem action.
        val action = remember(viewModel, loan) { PawnLoanRedeemAction(viewModel, loan) }
        PawnLoanCard(loan = loan, busy = state.busyId == loan.loanId, onRedeem = action)
    }
}
