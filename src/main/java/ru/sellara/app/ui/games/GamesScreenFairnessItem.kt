/*
 * Renders the fairness card from the current screen state and wires its action to the view model's
 * seed rotation.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class GamesScreenFairnessItem(
    private val viewModel: GamesViewModel,
    private val state: State<GamesUiState>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // The bound reference sends every request from the card straight to rotateSeed on this
        // view model.
        FairnessCard(state.value, viewModel::rotateSeed)
    }
}
