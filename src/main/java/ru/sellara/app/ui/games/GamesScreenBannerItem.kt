/*
 * Shows a red-bordered info banner giving the self-exclusion end date, read from the shared screen
 * state each time it composes.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.sellara.app.ui.components.InfoBanner

internal class GamesScreenBannerItem(
    private val state: State<GamesUiState>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // The date is interpolated into the text exactly as limits.selfExcludedUntil renders as a
        // string, with no formatting here.
        InfoBanner(
            "Вы включили самоограничение до ${state.value.limits.selfExcludedUntil}. Игры и ставки закрыты до этой даты.",
            borderColor = RouletteRed,
        )
    }
}
