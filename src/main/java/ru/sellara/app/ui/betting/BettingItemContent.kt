/*
 * Renders one match from a lazy list as a rounded card: it picks the match at the given index and
 * passes it, with the shared view model and UI state, to BettingScreenMatchContent.
 */
package ru.sellara.app.ui.betting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import ru.sellara.app.data.net.MatchDto

class BettingItemContent(
    private val items: List<MatchDto>,
    private val viewModel: BettingViewModel,
    private val state: State<BettingUiState>
) {
    @Composable
    operator fun invoke(
        lazyItem: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws.
        val match = items[index]
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            BettingScreenMatchContent(match, viewModel, state)
        }
    }
}
