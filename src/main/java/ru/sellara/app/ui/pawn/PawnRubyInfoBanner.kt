/*
 * Shows a fixed message in the shared InfoBanner with a ruby border, as a lazy list item.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

internal class PawnRubyInfoBanner(private val message: String) {
    @Composable
    fun LazyItemScope.Content() {
        InfoBanner(message = message, borderColor = KrColors.ruby)
    }
}
