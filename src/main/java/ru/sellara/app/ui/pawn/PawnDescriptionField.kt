/*
 * Renders the multi-line description input as a lazy list item. It reads the current text from the
 * shared PawnUiState and sends each edit back through PawnViewModel.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PawnDescriptionField(private val viewModel: PawnViewModel, private val state: State<PawnUiState>) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading state.value here makes this composable recompose whenever the UI state changes,
        // so the field always shows newDescription.
        val description = state.value.newDescription
        // Keyed on viewModel, so recompositions reuse one callback object, which is rebuilt only
        // when a different view model is passed in.
        val onChange = remember(viewModel) { PawnDescriptionChange(viewModel) }
        OutlinedTextField(
            value = description,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Состояние, год, особенности — чем подробнее, тем точнее оценка") },
            minLines = 3,
        )
    }
}
