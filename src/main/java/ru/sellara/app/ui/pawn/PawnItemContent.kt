/*
 * Draws one list entry as a card, shown busy when the state's busyId matches its itemId.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.sellara.app.data.net.PawnItemDto

@Composable
fun LazyItemScope.PawnItemContent(items: List<PawnItemDto>, index: Int, viewModel: PawnViewModel, state: State<PawnUiState>) {
    val item = items[index]
    // Accept and withdraw actions are remembered per viewModel and item, so recomposition reuses
    // them until either changes.
    PawnItemCard(
        item = item,
        busy = state.value.busyId == item.itemId,
        onAccept = remember(viewModel, item) { PawnItemAcceptAction(viewModel, item) },
        onWithdraw = remember(viewModel, item) { PawnItemWithdrawAction(viewModel, item) },
    )
}
