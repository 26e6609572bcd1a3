/*
 * Builds the bet card for one match and one chosen outcome inside a lazy list. The card shows the
 * teams and the odds, ties a stake field to the stake text held in the shared UI state, and sends
 * edits and the place-bet click to the view model. Each recomposition reads state.value again, so
 * the field, the payout line and the button all follow the view model's latest state.
 */
package ru.sellara.app.ui.betting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ru.sellara.app.data.net.MatchDto
import ru.sellara.app.data.net.OddsDto
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.theme.KrColors

/**
 * The match and odds stay fixed for this card, and only the stake-related values change through
 * state.
 */
class BettingScreenItemContent(
    private val match: MatchDto,
    private val odds: OddsDto,
    private val viewModel: BettingViewModel,
    private val state: State<BettingUiState>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "${match.homeTeam} — ${match.awayTeam}",
                    style = MaterialTheme.typography.titleMedium
                )
                // The price is shown as its raw string, even when it does not parse as a number.
                Text(
                    text = "Исход: ${outcomeLabel(odds.outcome)} · коэффициент ${odds.price}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The field shows stakeInput, not the parsed stake, and it changes only when
                // onStakeChanged updates the state.
                OutlinedTextField(
                    value = state.value.stakeInput,
                    onValueChange = viewModel::onStakeChanged,
                    label = { Text("Сумма (RUB)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                )

                // Potential payout is shown only when both the stake and the odds price are valid numbers
                val stake = state.value.stake
                // toBigDecimalOrNull yields null for a non-numeric price such as "n/a", and that
                // hides the payout line.
                val price = odds.price.toBigDecimalOrNull()
                if (stake != null && price != null) {
                    // For example, a stake of 100 at a price of 1.85 gives 185, which Money.of
                    // then formats.
                    val payout = stake.value * price
                    Text(
                        text = "Возможный выигрыш: ${Money.of(payout).format()}",
                        color = KrColors.emerald,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

                // placeBet takes no arguments, so the bet uses what the view model already holds,
                // and canPlace decides whether the button can be pressed.
                Button(
                    onClick = viewModel::placeBet,
                    enabled = state.value.canPlace,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                ) {
                    Text("Поставить")
                }
            }
        }
    }
}
