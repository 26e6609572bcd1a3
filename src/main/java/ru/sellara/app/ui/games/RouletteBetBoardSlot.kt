/*
 * Binds the betting board to the placed bets and to the view model's place and remove actions.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Betting board; disabled while the wheel is spinning. */
internal class RouletteBetBoardSlot(private val viewModel: RouletteViewModel, private val state: State<RouletteUiState>) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Both callbacks are remembered per viewModel, so BettingBoard gets the same instances on
        // every recomposition.
        val onPlace = remember(viewModel) { PlaceBetRef(viewModel) }
        val onRemove = remember(viewModel) { RemoveBetRef(viewModel) }
        BettingBoard(
            state.value.bets,
            !state.value.spinning,
            onPlace,
            onRemove
        )
    }
}
