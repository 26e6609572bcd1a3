/*
 * Renders the small caption under the roulette controls: the minimum stake read from state, and a
 * note that each spin's server-seed hash is published before play.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class MinStakeLabelSlot(private val state: State<RouletteUiState>) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading state.value here makes the caption recompose when minStake changes.
        Text(
            text = ("Ставка от ${state.value.minStake.format()}. Каждый спин проверяется: хеш серверного сида опубликован до игры."),
            color = Color.White.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
