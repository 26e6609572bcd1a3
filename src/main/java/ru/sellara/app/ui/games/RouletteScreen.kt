/*
 * Draws a roulette screen in Jetpack Compose from the view model's state flow, as one scrolling
 * list. The list holds a header, the wheel with the chip selector, the last spin's outcome, an
 * error, the bet board, the spin button, a minimum-stake label and the spin's per-line history.
 * The list is rebuilt from the current state on each recomposition, so the outcome and error items
 * exist only while their fields are non-null. The board shows numbers 0–36, columns, dozens and
 * even-money spots as cells looked up by BetSpot in the bet map, and spotTitle turns a wire type
 * and value into the Russian label used in the outcome and history.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.SpinResultDto
import ru.sellara.app.domain.Money

// ─────────────────────────────────────────────────────────────────────────────
//  Atoms
// ─────────────────────────────────────────────────────────────────────────────

private val KrEmeraldBright = Color(0xFF16B87A)
/**
 * Gold fill for the stake badge that BoardCell draws on a cell holding a bet.
 */
internal val KrGold = Color(0xFFF5A623)

// ─────────────────────────────────────────────────────────────────────────────
//  Route
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun RouletteScreen(
    viewModel: RouletteViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The delegate re-reads the collected state, so any new emission recomposes the whole list;
    // collection follows the lifecycle rather than running while the screen is stopped.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Box(modifier = modifier.fillMaxSize().background(tableBrush())) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Item order here is the on-screen order from top to bottom.
            item { RouletteHeader(onBack, state) }
            item { RouletteControls(viewModel, state) }
            // The outcome item is added only while lastResult is non-null, and the error item
            // below only while error is non-null; otherwise no item is emitted at all.
            state.lastResult?.let { revealed -> item { SpinOutcome(revealed) } }
            state.error?.let { error -> item { ErrorMessage(error) } }
            item { BetPanel(viewModel, state) }
            item { SpinButton(viewModel, state) }
            item { Footer(viewModel, state) }
            item { HistoryList(state) }
        }
    }
}

@Composable
private fun RouletteHeader(onBack: () -> Unit, state: RouletteUiState) {
    // Shows the fixed title with the current balance, and the back action is passed straight
    // through.
    GameHeader("Рулетка", state.balance, onBack)
}

/**
 * The wheel turns to the pending result whenever spinToken grows, and reports back through
 * onWheelSettled; the chip selector sits under it.
 */
@Composable
private fun LazyItemScope.RouletteControls(viewModel: RouletteViewModel, state: RouletteUiState) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // result is null when no spin is pending; spinKey carries the spin token, and the settle
        // callback is a bound reference to the view model.
        RouletteWheel(
            result = state.pending?.pocket,
            spinKey = state.spinToken,
            onSettled = viewModel::onWheelSettled,
            modifier = Modifier.fillMaxWidth(0.85f),
        )
        // rememberUpdatedState wraps the state in a State holder whose value is refreshed on every
        // recomposition, and the returned function is invoked with this item scope as its
        // receiver.
        RouletteChipSlot(viewModel, rememberUpdatedState(state)).invoke(this@RouletteControls)
    }
}

@Composable
private fun LazyItemScope.BetPanel(viewModel: RouletteViewModel, state: RouletteUiState) {
    // Same pattern as the chip slot: the latest state goes in through rememberUpdatedState, and
    // the result runs in this item scope.
    RouletteBetBoardSlot(viewModel, rememberUpdatedState(state)).invoke(this)
}

@Composable
private fun LazyItemScope.SpinButton(viewModel: RouletteViewModel, state: RouletteUiState) {
    // Same holder-and-invoke pattern, for the action row.
    RouletteActionRowSlot(viewModel, rememberUpdatedState(state)).invoke(this)
}

@Composable
private fun LazyItemScope.Footer(viewModel: RouletteViewModel, state: RouletteUiState) {
    // Only the state is passed here and no view model, again through rememberUpdatedState.
    MinStakeLabelSlot(rememberUpdatedState(state)).invoke(this)
}

/** Все ставки последнего спина: сумма и итог каждой линии. */
@Composable
private fun HistoryList(state: RouletteUiState) {
    // With no finished spin the function emits nothing, so the history shows only the latest spin,
    // never earlier ones.
    val result = state.lastResult ?: return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Ставки спина", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelLarge)
        result.lines.forEach { line ->
            Text(
                text = "${spotTitle(line.type, line.value)} · ${line.amount} КР → ${if (line.won) "${line.payout} КР" else "мимо"}",
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun SpinOutcome(result: SpinResultDto) {
    // A single flag picks both the green or translucent card colour and the headline text.
    val won = result.won
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = (if (won) Color(0xFF0F7A52) else Color(0x33000000)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = if (won) "Выигрыш ${result.payout} КР" else "Мимо",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Always shows the pocket that came up and the total stake, whether the spin won or
            // lost.
            Text(
                text = "Выпало ${result.pocket} · поставлено ${result.stake} КР",
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelMedium,
            )
            // One line per winning spot with its payout.
            result.lines.filter { it.won }.forEach { line ->
                Text(
                    text = "${spotTitle(line.type, line.value)} → ${line.payout} КР",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
internal fun ChipRow(selected: Int, onSelect: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The denominations are fixed; a chip is highlighted only when it equals selected, so a
        // value outside this list leaves every chip unhighlighted.
        listOf(10, 50, 100, 500).forEach { denom ->
            Chip(denom, denom == selected, Modifier.clickable { onSelect(denom) })
        }
    }
}

@Composable
internal fun BettingBoard(
    bets: Map<BetSpot, Money>,
    enabled: Boolean,
    onAdd: (BetSpot) -> Unit,
    onClear: (BetSpot) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Zero is a straight bet with value "0"; bets[zeroSpot] finds a stake only when a map key
        // equals this freshly built BetSpot, and the same holds for every cell below.
        val zeroSpot = BetSpot("straight", "0", "0")
        BoardCell(zeroSpot, bets[zeroSpot], KrEmeraldBright, enabled, onAdd, onClear,
            modifier = Modifier.fillMaxWidth().height(44.dp))
        // The start values are 1, 4, …, 34, giving 12 rows of three numbers; for example, start =
        // 34 yields 34, 35 and 36.
        for (start in 1..36 step 3) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (n in start until start + 3) {
                    val spot = BetSpot("straight", n.toString(), n.toString())
                    // weight resolves here because the modifier is built inside the Row's scope;
                    // cell colour comes from pocketColor for the number.
                    BoardCell(spot, bets[spot], pocketColor(n), enabled, onAdd, onClear,
                        modifier = Modifier.weight(1f).aspectRatio(1.7f))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (col in 1..3) {
                // The spot's own label is "Колонка n", but the cell shows the label argument "n
                // ряд" with 2:1 on a second line.
                val spot = BetSpot("column", col.toString(), "Колонка $col")
                BoardCell(spot, bets[spot], Color(0x22FFFFFF), enabled, onAdd, onClear,
                    modifier = Modifier.weight(1f).height(46.dp), label = "$col ряд\n2:1")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (dozen in listOf(
                BetSpot("dozen", "1", "1-12"),
                BetSpot("dozen", "2", "13-24"),
                BetSpot("dozen", "3", "25-36"),
            )) {
                BoardCell(dozen, bets[dozen], Color(0x22FFFFFF), enabled, onAdd, onClear,
                    modifier = Modifier.weight(1f).height(46.dp), label = "${dozen.label}\n2:1")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each cell pairs a spot with its fill; this row holds low, even and red, and the next
            // row holds high, odd and black.
            val outs: List<Pair<BetSpot, Color>> = listOf(
                BetSpot("range", "low", "1-18") to Color(0x22FFFFFF),
                BetSpot("parity", "even", "Чёт") to Color(0x22FFFFFF),
                BetSpot("color", "red", "Красное") to RouletteRed,
            )
            for ((spot, color) in outs) {
                BoardCell(spot, bets[spot], color, enabled, onAdd, onClear,
                    modifier = Modifier.weight(1f).height(46.dp), label = spot.label)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val outs: List<Pair<BetSpot, Color>> = listOf(
                BetSpot("range", "high", "19-36") to Color(0x22FFFFFF),
                BetSpot("parity", "odd", "Нечет") to Color(0x22FFFFFF),
                BetSpot("color", "black", "Чёрное") to RouletteBlack,
            )
            for ((spot, color) in outs) {
                BoardCell(spot, bets[spot], color, enabled, onAdd, onClear,
                    modifier = Modifier.weight(1f).height(46.dp), label = spot.label)
            }
        }
    }
}

@Composable
private fun BoardCell(
    spot: BetSpot,
    amount: Money?,
    color: Color,
    enabled: Boolean,
    onAdd: (BetSpot) -> Unit,
    onClear: (BetSpot) -> Unit,
    modifier: Modifier = Modifier,
    label: String = spot.label,
) {
    // A tap anywhere on the cell adds to the spot through onAdd; with enabled false, taps are
    // ignored.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color)
            .clickable(enabled = enabled) { onAdd(spot) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = Color.White,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
        // The badge appears only when the map has an amount for this spot.
        if (amount != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(22.dp)
                    .clip(RoundedCornerShape(50))
                    .background(KrGold)
                    .clickable(enabled = enabled) { onClear(spot) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = amount.value.toInt().toString(),
                    color = Color(0xFF14181C),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Maps a bet's type and value to a display title; for example, ("dozen", "2") gives "Дюжина 2". In
 * the two-way cases, any value other than low, even or red falls to the other title, and an
 * unknown type is returned as it is.
 */
fun spotTitle(type: String, value: String): String = when (type) {
    "straight" -> "Номер $value"
    "column" -> "Колонка $value"
    "dozen" -> "Дюжина $value"
    "range" -> if (value == "low") "1-18" else "19-36"
    "parity" -> if (value == "even") "Чёт" else "Нечет"
    "color" -> if (value == "red") "Красное" else "Чёрное"
    else -> type
}
