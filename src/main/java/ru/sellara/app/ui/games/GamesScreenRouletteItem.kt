/*
 * Draws the roulette game tile, with a fixed title, subtitle, icon and colours, and forwards its
 * tap to the supplied callback.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class GamesScreenRouletteItem(
    private val onRoulette: () -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // Unlike the blackjack tile, this one reads no state, so its text never changes between
        // compositions.
        GameTile(
            "Рулетка",
            "Европейская, один зеро · возврат 97,3 %",
            Icons.Filled.Casino,
            listOf(
                Color(0xFF8E1F35),
                Color(0xFF3A0C16),
            ),
            onRoulette,
        )
    }
}
