/*
 * Binds the chip selector row to the selected chip and to RouletteViewModel.selectChip.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Chip selector row. */
internal class RouletteChipSlot(private val viewModel: RouletteViewModel, private val state: State<RouletteUiState>) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The bound reference is remembered, so ChipRow keeps one callback while viewModel is
        // unchanged.
        val onChip = remember(viewModel) { viewModel::selectChip }
        ChipRow(state.value.chip, onChip)
    }
}
