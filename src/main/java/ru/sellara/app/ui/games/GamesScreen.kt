package ru.sellara.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.GameRoundDto
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

/**
 * Хаб игр (18+): возрастной барьер, плитки рулетки и блэкджека, честная игра, лимиты,
 * самоисключение и последние раунды.
 */
@Composable
fun GamesScreen(
    model: GamesViewModel,
    onRoulette: () -> Unit,
    onBlackjack: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept as State: the item classes read state.value themselves.
    val state = model.state.collectAsStateWithLifecycle()
    val s = state.value
    // White content colour, so the shared banners read on the dark felt.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Box(modifier = modifier.fillMaxSize().background(tableBrush())) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item { GameHeader("Игры", s.balance, onBack) }
                if (s.selfExcluded) item { GamesScreenBannerItem(state)(this) }
                s.error?.let { item { ErrorMessage(it) } }
                s.notice?.let { item { InfoBanner(it, borderColor = KrColors.emeraldBright) } }
                if (s.loading) item { CircularProgressIndicator(Modifier.size(24.dp), color = KrColors.gold, strokeWidth = 2.dp) }

                // Nothing else is shown until the user confirms their age.
                if (!s.ageConfirmed) {
                    if (!s.loading) item { GamesScreenSurfaceItem(model)(this) }
                    return@LazyColumn
                }

                // The tables stay closed while games are off or the user has excluded himself.
                if (s.enabled && !s.selfExcluded) {
                    item { GamesScreenRouletteItem(onRoulette)(this) }
                    item { GamesScreenBlackjackItem(onBlackjack, state)(this) }
                }
                item { GamesScreenFairnessItem(model, state)(this) }
                item { LimitsCard(s, remember(model) { GamesScreenTightenLimitsRef(model) }) }
                item { SelfExcludeCard(s, remember(model) { GamesScreenSelfExcludeRef(model) }) }

                if (s.history.isNotEmpty()) {
                    item { Text("Последние раунды", color = Color.White, style = MaterialTheme.typography.titleMedium) }
                    items(s.history) { round -> RoundRow(round) }
                }
            }
        }
    }
}

/** Шапка игровых экранов: «Назад», название и баланс. */
@Composable
internal fun GameHeader(title: String, balance: Money, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Назад", color = Color.White) }
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(balance.format(), color = KrColors.gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/** Сообщение об ошибке на тёмном столе. */
@Composable
internal fun ErrorMessage(message: String) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = KrColors.ruby.copy(alpha = 0.3f)) {
        Text(message, modifier = Modifier.padding(12.dp), color = Color.White, style = MaterialTheme.typography.labelLarge)
    }
}

/** Плитка игры: градиент из [colors], иконка, название и подпись; нажатие открывает игру. */
@Composable
internal fun GameTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    colors: List<Color>,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(colors))
            .clickable(onClick = onClick)
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = KrColors.gold, modifier = Modifier.size(36.dp))
        Column {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Provably fair: the hash of the active server seed, the client seed and the nonce. Rotating the
 * seed reveals the old one, which then shows below with its hash.
 */
@Composable
internal fun FairnessCard(state: GamesUiState, onRotate: () -> Unit) {
    val fairness = state.fairness
    Surface(shape = RoundedCornerShape(18.dp), color = Color(0x22FFFFFF)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Честная игра", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(
                "Хеш серверного сида: ${fairness.serverSeedHash}\nКлиентский сид: ${fairness.clientSeed} · раунд ${fairness.nonce}",
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelMedium,
            )
            state.seedRevealed?.let { seed ->
                Text(
                    "Раскрытый сид: ${seed.serverSeed}\nЕго хеш: ${seed.serverSeedHash}\nКлиентский сид: ${seed.clientSeed} · раундов ${seed.rounds}",
                    color = KrColors.gold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            OutlinedButton(onClick = onRotate, enabled = !state.rotating) {
                Text("Сменить сид", color = Color.White)
            }
        }
    }
}

/** Текущие лимиты и форма, чтобы их ужесточить. */
@Composable
private fun LimitsCard(state: GamesUiState, onTighten: (String, String) -> Unit) {
    val limits = state.limits
    // The fields start from the current limits, so changing one sends the other as it was.
    var singleStake by remember(limits) { mutableStateOf(limits.singleStakeMax) }
    var dailyLoss by remember(limits) { mutableStateOf(limits.dailyLossMax) }
    Surface(shape = RoundedCornerShape(18.dp), color = Color(0x22FFFFFF)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Лимиты", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(
                "Проиграно сегодня ${limits.lostToday} из ${limits.dailyLossMax} КР",
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelMedium,
            )
            OutlinedTextField(
                value = singleStake,
                onValueChange = { singleStake = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Максимальная ставка") },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                colors = feltFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            OutlinedTextField(
                value = dailyLoss,
                onValueChange = { dailyLoss = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Проигрыш за день") },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                colors = feltFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            Button(onClick = { onTighten(singleStake, dailyLoss) }, enabled = !state.rotating) {
                Text("Ужесточить лимиты")
            }
        }
    }
}

/** Labels and outlines of the hub's fields, readable on the felt as its other text is. */
@Composable
private fun feltFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedLabelColor = KrColors.gold,
    unfocusedLabelColor = Color.White.copy(alpha = 0.75f),
    focusedBorderColor = KrColors.gold,
    unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
)

/** Самоисключение: раздел игр закрывается на указанное число дней. */
@Composable
private fun SelfExcludeCard(state: GamesUiState, onSelfExclude: (Int) -> Unit) {
    var days by remember { mutableStateOf("7") }
    Surface(shape = RoundedCornerShape(18.dp), color = Color(0x22FFFFFF)) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Самоисключение", color = Color.White, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = days,
                onValueChange = { days = it.filter(Char::isDigit) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Дней") },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                colors = feltFieldColors(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // The button stays off until the field holds a number.
            val parsed = days.toIntOrNull()
            Button(
                onClick = { parsed?.let(onSelfExclude) },
                enabled = !state.rotating && parsed != null,
                colors = ButtonDefaults.buttonColors(containerColor = KrColors.ruby),
            ) {
                Text("Закрыть игры на $days дн.")
            }
        }
    }
}

/** Раунд из истории: игра, выпавший номер у рулетки, ставка и итог. */
@Composable
private fun RoundRow(round: GameRoundDto) {
    val net = Money.parse(round.net)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            val game = when (round.game) {
                "roulette" -> "Рулетка"
                "blackjack" -> "Блэкджек"
                else -> round.game
            }
            Text(game + (round.pocket?.let { " · выпало $it" } ?: ""), color = Color.White, style = MaterialTheme.typography.labelLarge)
            Text("Ставка ${round.stake} КР", color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.labelSmall)
        }
        Text(
            net?.let { (if (it.isPositive) "+" else "") + it.format() } ?: round.net,
            color = if (net?.isPositive == true) KrColors.emeraldBright else Color.White.copy(alpha = 0.75f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
