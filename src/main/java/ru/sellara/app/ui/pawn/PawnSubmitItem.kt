/*
 * Draws the pawn form's submit button, which calls the view model's submit and is enabled only
 * while canSubmit holds.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PawnSubmitItem(viewModel: PawnViewModel, state: State<PawnUiState>) {
    Button(
        onClick = viewModel::submit,
        enabled = state.value.canSubmit,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The spinner appears beside the label while an action runs; canSubmit keeps the button
        // off for that same period.
        if (state.value.busyId != null) {
            // The 8 dp end padding separates the spinner from the label that follows it in the
            // button's row.
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
        // The label is a fixed string and stays visible while the spinner shows.
        Text("Сдать на оценку")
    }
}
