package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.PawnSubmitItem(viewModel: PawnViewModel, state: State<PawnUiState>) {
    // Enabled only while canSubmit is true; the button adds no checks of its own beyond that flag.
    Button(
        onClick = viewModel::submit,
        enabled = state.value.canSubmit,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Заложить товар")
    }
}
