/*
 * Renders the blackjack table screen from a view model's state flow as one scrolling column: a
 * header, a round caption, the dealer and player cards, an optional error, a result panel once the
 * round has finished, the controls and a footer note. The only inputs are the collected state and
 * its current round, which are passed down so that every section reads the same values. The
 * Russian labels that come back from the server status codes are produced here by small mapping
 * functions. ActionBar turns action strings into button clicks through a single callback.
 */
package ru.sellara.app.ui.games

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.BlackjackHandDto
import ru.sellara.app.data.net.BlackjackResultDto
import ru.sellara.app.data.net.BlackjackRoundDto
import ru.sellara.app.data.net.BlackjackTableDto

/**
 * Entry composable: it recomposes with each new state value and rebuilds every section from that
 * one value.
 */
@Composable
fun BlackjackScreen(
    viewModel: BlackjackViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collection pauses while the lifecycle is below the library's default active state, so a
    // backgrounded screen stops consuming updates.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A local copy of the round lets the null check on the round smart-cast for the later finished
    // check, which a property of another class would not allow.
    val round = state.round
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(tableBrush())
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The items are listed in display order, top to bottom, and the optional ones are
            // simply left out rather than drawn empty.
            item { BlackjackHeader(onBack = onBack, state = state) }
            item { RoundHeader(round = round) }
            item { ScoreBoard(round = round, result = round?.result) }
            // The error row is added only while state.error is non-null, so clearing it in the
            // state removes the row.
            state.error?.let { item { ErrorMessage(it) } }
            // The outcome panel appears only once a round exists and reports finished; an
            // unfinished round shows only the table and the controls.
            if (round != null && round.finished) item { RoundOutcome(round) }
            // The round, the view model and the full state are all forwarded, so the controls can
            // read the current round and also call into the model.
            item { RoundControls(round = round, model = viewModel, state = state) }
            item { Footer() }
        }
    }
}

@Composable
private fun BlackjackHeader(onBack: () -> Unit, state: BlackjackUiState) {
    GameHeader("Блэкджек", state.balance, onBack)
}

@Composable
private fun RoundHeader(round: BlackjackRoundDto?) {
    // Before the first deal there is no round, so only the invitation shows.
    Text(
        if (round == null) "Выберите фишку и раздайте карты" else "Раздача · ставка ${round.stake} КР",
        color = Color.White.copy(alpha = 0.75f),
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Dealer above, player's hands below. Without a round the table is empty; once the result is in,
 * the dealer's final total replaces the table's running one.
 */
@Composable
private fun ScoreBoard(round: BlackjackRoundDto?, result: BlackjackResultDto?) {
    // With no round, a default-constructed table stands in, so the dealer and hand areas get
    // whatever that table's defaults hold instead of nulls.
    val table = round?.table ?: BlackjackTableDto()
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The result's dealer total takes precedence over the table's running total once a result
        // exists; before that the table's value is shown.
        DealerArea(table.dealer, result?.dealerTotal ?: table.dealerTotal, table.dealerHidden)
        PlayerHands(table.hands, table.active)
    }
}

@Composable
private fun RoundControls(round: BlackjackRoundDto?, model: BlackjackViewModel, state: BlackjackUiState) {
    BlackjackControls(round, model, state)
}

@Composable
private fun Footer() {
    Text(
        "Шесть колод · блэкджек платит 3:2. Каждая раздача проверяется: хеш серверного сида опубликован до игры.",
        color = Color.White.copy(alpha = 0.55f),
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun DealerArea(
    cards: List<Int>,
    value: Int,
    holeCardDown: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The label gains a total only when the dealer holds cards. For example, a value of 10
        // with the hole card down reads "Дилер · 10 + ?", and once revealed it reads "Дилер · 10".
        val label = if (cards.isEmpty()) "Дилер" else "Дилер · ${if (holeCardDown) "$value + ?" else "$value"}"
        Text(label, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .height(88.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            cards.forEach { card ->
                DealtCard(card)
            }
            // The face-down hole card is drawn as a null card after all visible cards, so it
            // always sits at the right end of the row.
            if (holeCardDown) DealtCard(card = null)
            // The empty-table hint appears only when there are neither visible cards nor a hidden
            // card.
            if (cards.isEmpty() && !holeCardDown) {
                Text(
                    "стол пуст",
                    color = Color.White.copy(alpha = 0.4f),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
            }
        }
    }
}

@Composable
private fun PlayerHands(hands: List<BlackjackHandDto>, selectedHand: Int) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The hand whose index equals selectedHand gets the brighter background; if that index
        // matches no hand, none is highlighted.
        hands.forEachIndexed { index, hand ->
            val isCurrent = index == selectedHand
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = if (isCurrent) Color(0x2AFFFFFF) else Color(0x14FFFFFF)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        val title = buildString {
                            // A lone hand is titled generically; with two or more, hands are
                            // numbered from 1, so index 0 becomes "Рука 1".
                            append(if (hands.size > 1) "Рука ${index + 1}" else "Ваши карты")
                            append(" · ${hand.total}")
                            // The soft marker is shown only below 21, so a soft 21 shows just the
                            // total.
                            if (hand.soft && hand.total < 21) append(" (мягкие)")
                        }
                        Text(title, color = Color.White, style = MaterialTheme.typography.labelLarge)
                        // The text goes through handStatus, but the color is chosen from the raw
                        // status: only "bust" and "blackjack" get their own colors.
                        Text(
                            "${handStatus(hand.status)} · ${hand.stake} КР",
                            color = when (hand.status) {
                                "bust" -> RouletteRed
                                "blackjack" -> KrGold
                                else -> Color.White.copy(alpha = 0.7f)
                            },
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Row(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .height(88.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        hand.cards.forEach { card -> DealtCard(card) }
                    }
                }
            }
        }
    }
}

@Composable
private fun DealtCard(card: Int?) {
    AnimatedVisibility(
        visible = true,
        enter = fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.8f) + slideInVertically(initialOffsetY = { it / 3 })
    ) {
        PlayingCard(card)
    }
}

/**
 * Each button is enabled only when the bar is enabled and the button's action string appears in
 * availableActions, and clicking it passes that same string to onAction. For example, with ["hit",
 * "stand"] and enabled true, "Удвоить" and "Разделить" stay disabled.
 */
@Composable
internal fun ActionBar(
    availableActions: List<String>,
    enabled: Boolean,
    onAction: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split each row evenly between its two buttons, whatever the label
            // lengths.
            Button(
                onClick = { onAction("hit") },
                enabled = enabled && "hit" in availableActions,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16B87A)),
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
            ) { HitLabel() }
            Button(
                onClick = { onAction("stand") },
                enabled = enabled && "stand" in availableActions,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A333B)),
                modifier = Modifier
                    .weight(1f)
                    .height(50.dp)
            ) { StandLabel() }
        }
        // The second row holds the outlined double and split buttons, which are the less common
        // moves.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = { onAction("double") },
                enabled = enabled && "double" in availableActions,
                modifier = Modifier.weight(1f)
            ) { DoubleLabel() }
            OutlinedButton(
                onClick = { onAction("split") },
                enabled = enabled && "split" in availableActions,
                modifier = Modifier.weight(1f)
            ) { SplitLabel() }
        }
    }
}

@Composable
private fun HitLabel() {
    Text("Ещё", fontWeight = FontWeight.Bold)
}

@Composable
private fun StandLabel() {
    Text("Хватит", fontWeight = FontWeight.Bold)
}

@Composable
private fun DoubleLabel() {
    Text("Удвоить", color = Color.White)
}

@Composable
private fun SplitLabel() {
    Text("Разделить", color = Color.White)
}

@Composable
private fun RoundOutcome(round: BlackjackRoundDto) {
    // Only "won" and "push" are told apart; any other status, including unknown ones, gets the
    // loss color and text.
    val won = round.status == "won"
    val push = round.status == "push"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = when {
            won -> Color(0xFF0F7A52)
            push -> Color(0x33FFFFFF)
            else -> Color(0x33000000)
        }
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                when {
                    // The payout is printed exactly as the round carries it, with no stake
                    // subtracted here.
                    won -> "Выигрыш ${round.payout} КР"
                    push -> "Ничья, ставка возвращена"
                    else -> "Проигрыш"
                },
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // Without a result the panel shows just the headline, with no dealer total or per-hand
            // breakdown.
            val result = round.result
            if (result != null) {
                Text(
                    "Дилер: ${result.dealerTotal}${if (result.dealerBust) " (перебор)" else ""}",
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium
                )
                // branch.hand is a zero-based index, which is shifted by one so the numbering
                // matches the hand titles above.
                result.hands.forEach { branch ->
                    Text(
                        "Рука ${branch.hand + 1}: ${branch.total} — ${outcomeTitle(branch.outcome)}",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Maps server hand statuses to Russian labels; any status not listed is shown raw rather than
 * dropped.
 */
private fun handStatus(status: String): String = when (status) {
    "active" -> "ход ваш"
    "stand" -> "стоит"
    "bust" -> "перебор"
    "double" -> "удвоено"
    "blackjack" -> "блэкджек"
    else -> status
}

/**
 * Maps per-hand outcomes to labels in the same way, returning unknown outcome strings unchanged.
 */
private fun outcomeTitle(outcome: String): String = when (outcome) {
    "win" -> "выигрыш"
    "lose" -> "проигрыш"
    "bust" -> "перебор"
    "push" -> "ничья"
    "blackjack" -> "блэкджек 3:2"
    else -> outcome
}
