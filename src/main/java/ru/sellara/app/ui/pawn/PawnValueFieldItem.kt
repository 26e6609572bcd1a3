/*
 * Draws the declared-value text field, reading newDeclaredValue from state and sending each edit
 * to setNewDeclaredValue.
 */
package ru.sellara.app.ui.pawn

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun LazyItemScope.PawnValueFieldItem(viewModel: PawnViewModel, state: State<PawnUiState>) {
    // Typed text shows only after the view model updates newDeclaredValue; the decimal keyboard is
    // only a hint and does not filter input.
    OutlinedTextField(
        value = state.value.newDeclaredValue, onValueChange = viewModel::setNewDeclaredValue,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Стоимость товара, RUB") },
        supportingText = { Text("Укажите оценочную стоимость") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
