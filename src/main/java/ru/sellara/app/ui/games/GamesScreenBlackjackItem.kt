/*
 * Draws the blackjack game tile, whose subtitle depends on the screen state and whose tap is
 * handed to the supplied callback.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Style
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

internal class GamesScreenBlackjackItem(
    private val onBlackjack: () -> Unit,
    private val state: State<GamesUiState>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // hasActiveRound picks the subtitle: true shows the prompt to resume an unfinished hand,
        // false shows the fixed table rules; reading state.value here recomposes the tile when
        // that flag changes.
        GameTile(
            "Блэкджек",
            if (state.value.hasActiveRound) "Есть незакрытая раздача — продолжить" else "Шесть колод · блэкджек платит 3:2",
            Icons.Filled.Style,
            listOf(
                Color(0xFF0F6B47),
                Color(0xFF06331F),
            ),
            onBlackjack,
        )
    }
}
