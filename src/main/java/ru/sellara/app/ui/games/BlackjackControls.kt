/*
 * Renders the blackjack controls. While a round is in play, it shows only the action bar for the
 * current table. Otherwise it shows a chip picker and a deal button, and every tap is forwarded to
 * the view model.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.sellara.app.data.net.BlackjackRoundDto

@Composable
internal fun BlackjackControls(
    round: BlackjackRoundDto?,
    viewModel: BlackjackViewModel,
    state: BlackjackUiState,
) {
    if (state.inGame) {
        // A null round or table gives an empty list, so the bar simply shows no actions.
        val actions = round?.table?.actions ?: emptyList()
        // Actions are passed as enabled only while the state is not busy.
        ActionBar(actions, !state.busy, viewModel::playerAction)
        // The early return keeps the betting controls out of view during a hand.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Ставка на раздачу", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Fixed chip values, where the one equal to state.chip is drawn as selected.
            listOf(10, 50, 100, 500).forEach { chipValue ->
                Chip(chipValue, selected = chipValue == state.chip, modifier = Modifier.clickable { viewModel.selectChip(chipValue) })
            }
        }
        Button(
            onClick = viewModel::deal,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = state.canDeal,
            colors = ButtonDefaults.buttonColors(containerColor = KrGold),
        ) {
            Text(
                if (state.busy) "Раздаём…" else "Раздать · ${state.stake.format()}",
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
