/*
 * Renders the signed-in home screen as one scrolling list over an animated backdrop, driven
 * entirely by a HomeUiState snapshot and a set of navigation callbacks. Nothing is stored here:
 * the greeting, lock banner, betting tiles and empty placeholder are all derived from state on
 * each recomposition, and each tap is forwarded to its matching lambda. From top to bottom the
 * list shows the greeting, the balance card, an optional lock notice, two rows of quick actions,
 * the operations header with either a placeholder or the operation rows, and a logout button.
 */
package ru.sellara.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.sellara.app.ui.components.AnimatedBackground
import ru.sellara.app.ui.components.BalanceCard
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.components.OperationRow
import ru.sellara.app.ui.components.QuickActionTile
import ru.sellara.app.ui.theme.KrColors

/** Главный экран: баланс, быстрые действия, последние операции, выход. */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onTransfer: () -> Unit,
    onReceive: () -> Unit,
    onCards: () -> Unit,
    onDeposits: () -> Unit,
    onMarket: () -> Unit,
    onBetting: () -> Unit,
    onGames: () -> Unit,
    onLogout: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    AnimatedBackground(
        modifier = modifier,
        intensity = 0.5f,
    ) {
        // The caller's modifier goes to the background, so the list builds a fresh Modifier that
        // fills that area, with 16dp side padding and 14dp gaps between items.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // A blank name, including one made only of spaces, falls back to the app title
                // instead of rendering "Привет, " followed by nothing.
                Text(
                    if (state.userName.isBlank()) "КРИПТОРУБЛЬ" else "Привет, ${state.userName}",
                    modifier = Modifier.padding(top = 12.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            item {
                BalanceCard(
                    balanceRub = state.balance,
                    holdRub = state.hold,
                )
            }
            // The banner is shown only for a positive day count; zero or a negative value hides
            // it. For example, outboundLockedDays = 3 produces "...ещё 3 дн. ...".
            if (state.outboundLockedDays > 0) {
                item {
                    InfoBanner(
                        message = "Новый аккаунт активируется ещё ${state.outboundLockedDays} дн. " +
                            "Пока переводы другим пользователям закрыты — так мы защищаем экономику " +
                            "от накрутки стартовых бонусов.",
                        icon = Icons.Filled.Lock,
                    )
                }
            }
            item {
                // Each of the four tiles has weight 1f, so they share the row width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    QuickActionTile(Icons.Filled.ArrowUpward, "Перевести", Modifier.weight(1f), onClick = onTransfer)
                    QuickActionTile(Icons.Filled.QrCode2, "Получить", Modifier.weight(1f), onClick = onReceive)
                    QuickActionTile(Icons.Filled.CreditCard, "Карты", Modifier.weight(1f), onClick = onCards)
                    QuickActionTile(Icons.Filled.Savings, "Вклад", Modifier.weight(1f), onClick = onDeposits)
                }
            }
            // Вторая строка: маркет, а при включённых ставках — ещё ставки и игры.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    QuickActionTile(Icons.Filled.Storefront, "Маркет", Modifier.weight(1f), onClick = onMarket)
                    if (state.bettingEnabled) {
                        QuickActionTile(Icons.Filled.SportsSoccer, "Ставки 18+", Modifier.weight(1f), onClick = onBetting, accent = KrColors.gold)
                        QuickActionTile(Icons.Filled.Casino, "Игры 18+", Modifier.weight(1f), onClick = onGames, accent = KrColors.gold)
                    }
                    // Пустые ячейки для выравнивания сетки.
                    repeat(if (state.bettingEnabled) 1 else 3) {
                        // A transparent Surface with weight 1f fills a cell without drawing
                        // anything. The repeat count keeps four cells in this row: with betting
                        // on, that is the market tile, two betting tiles and one spacer; with
                        // betting off, it is the market tile and three spacers. This keeps every
                        // tile as wide as those in the first row.
                        Surface(Modifier.weight(1f), color = Color.Transparent) {}
                    }
                }
            }
            item {
                Text(
                    "Последние операции",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The placeholder appears only when there are no operations, and the items call below
            // then emits nothing, so the header is never left alone.
            if (state.operations.isEmpty()) {
                item { EmptyState() }
            }
            // Rows are keyed by operation id, so Compose keeps each row tied to its operation when
            // the list changes. Ids must be unique within the list, because LazyColumn throws on
            // duplicate keys.
            items(state.operations, key = { it.id }) { op ->
                Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
                    OperationRow(
                        title = op.title,
                        subtitle = op.subtitle,
                        amount = op.amount,
                        incoming = op.incoming,
                        icon = if (op.incoming) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward,
                    )
                }
            }
            item {
                // onLogout defaults to an empty lambda, so without a handler the button still
                // renders but does nothing when tapped.
                TextButton(
                    onClick = onLogout,
                    modifier = Modifier.padding(vertical = 8.dp),
                ) { Text("Выйти из аккаунта", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/** Заглушка под заголовком, пока операций нет. */
@Composable
private fun EmptyState() {
    // The 12dp vertical padding is added on top of the list's own 14dp item spacing.
    Text(
        "Операций пока нет",
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
