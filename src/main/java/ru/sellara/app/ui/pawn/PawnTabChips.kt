/*
 * Draws a row of three filter chips that switch between the NEW, ITEMS and LOANS tabs. Each chip's
 * selection is read from the shared PawnUiState, and a click only reports the chosen tab to the
 * view model. The highlighted chip therefore changes only after the view model updates that state.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class PawnTabChips(private val viewModel: PawnViewModel, private val state: State<PawnUiState>) {
    @Composable
    fun LazyItemScope.Content() {
        // Chips sit 8dp apart and are aligned to the top of the row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Exactly one chip is selected whenever tab holds one of these three values.
            FilterChip(
                selected = state.value.tab == PawnTab.NEW,
                onClick = { viewModel.onTabChange(PawnTab.NEW) },
                label = { Text("Сдать вещь") },
            )
            FilterChip(
                selected = state.value.tab == PawnTab.ITEMS,
                onClick = { viewModel.onTabChange(PawnTab.ITEMS) },
                label = { Text("Заявки") },
            )
            FilterChip(
                selected = state.value.tab == PawnTab.LOANS,
                onClick = { viewModel.onTabChange(PawnTab.LOANS) },
                label = { Text("Займы") },
            )
        }
    }
}
