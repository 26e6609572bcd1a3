package ru.sellara.app.ui.betting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.sellara.app.data.net.MatchDto

/**
 * One match of the line: the teams and a chip per odds line, three to a row. A tap selects the
 * match and odds, which opens the ticket; the chip of the selected odds stays highlighted.
 */
@Composable
internal fun BettingScreenMatchContent(
    match: MatchDto,
    viewModel: BettingViewModel,
    state: State<BettingUiState>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "${match.homeTeam} — ${match.awayTeam}",
            style = MaterialTheme.typography.titleMedium
        )
        match.odds.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { odds ->
                    FilterChip(
                        selected = state.value.selected?.second?.oddsId == odds.oddsId,
                        onClick = { viewModel.select(match, odds) },
                        label = { Text("${outcomeLabel(odds.outcome)} ${odds.price}") },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
