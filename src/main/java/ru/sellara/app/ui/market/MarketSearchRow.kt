/*
 * Draws the search bar: a single-line field bound to the query in MarketUiState and a button that
 * asks the view model to refresh. Each keystroke goes only to onQueryChange, and the field shows
 * whatever query the state holds next, so the visible text changes when the view model updates
 * that state.
 */
package ru.sellara.app.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Поле поиска и кнопка рядом с ним. */
@Composable
internal fun LazyItemScope.MarketSearchRow(
    viewModel: MarketViewModel,
    state: State<MarketUiState>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes the field fill the width the button leaves free.
        OutlinedTextField(
            value = state.value.query,
            onValueChange = viewModel::onQueryChange,
            modifier = Modifier.weight(1f),
            label = { Text("Поиск") },
            singleLine = true,
        )
        TextButton(onClick = viewModel::refresh) {
            Text("Найти")
        }
    }
}
