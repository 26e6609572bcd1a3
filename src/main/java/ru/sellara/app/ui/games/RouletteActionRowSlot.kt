/*
 * Lays out the action row with a Clear text button and a wide Spin button. Both buttons forward to
 * RouletteViewModel through remembered callback objects, and their enabled flags come from the
 * current RouletteUiState.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RouletteActionRowSlot(private val viewModel: RouletteViewModel, private val state: State<RouletteUiState>) {
    @Composable
    fun invoke(item: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keyed on viewModel, remember keeps the same ClearBetsRef across recompositions, so
            // onClick gets no new lambda each time.
            val onClear = remember(viewModel) { ClearBetsRef(viewModel) }
            // Clear stays disabled while there are no bets to remove.
            TextButton(onClick = onClear, enabled = state.value.bets.isNotEmpty()) {
                Text("Очистить")
            }
            val onSpin = remember(viewModel) { SpinRef(viewModel) }
            // The row measures this button after Clear, so fillMaxWidth takes only the width that
            // is left. canSpin decides whether it can be clicked.
            Button(
                onClick = onSpin,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = state.value.canSpin,
                colors = ButtonDefaults.buttonColors(containerColor = KrGold)
            ) {
                SpinButtonLabel(state).invoke(this)
            }
        }
    }
}
