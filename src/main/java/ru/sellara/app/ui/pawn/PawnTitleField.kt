/*
 * Renders the optional single-line title input as a lazy list item. It shows newTitle from
 * PawnUiState and sends each edit through PawnViewModel.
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

internal class PawnTitleField(private val viewModel: PawnViewModel, private val state: State<PawnUiState>) {
    @Composable
    fun LazyItemScope.Content() {
        val title = state.value.newTitle
        // Remembered per view model, so recomposition keeps the same callback object instead of
        // allocating a new one each time.
        val onChange = remember(viewModel) { PawnTitleChange(viewModel) }
        OutlinedTextField(
            value = title,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название (необязательно)") },
            singleLine = true,
        )
    }
}
