/*
 * Draws the spin button's content: a casino icon and a label that changes with the spinning flag.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SpinButtonLabel(private val state: State<RouletteUiState>) {
    @Composable
    fun invoke(buttonScope: RowScope) {
        // The icon is decorative and has no content description, because the text next to it
        // carries the meaning.
        Icon(Icons.Filled.Casino, contentDescription = null)
        // While spinning, the label reads "Spinning…". Otherwise it reads "Spin" followed by the
        // formatted total stake.
        Text(
            text = if (state.value.spinning) "Крутится…" else "Крутить · ${state.value.totalStake.format()}",
            modifier = Modifier.padding(start = 8.dp),
            fontWeight = FontWeight.Bold
        )
    }
}
