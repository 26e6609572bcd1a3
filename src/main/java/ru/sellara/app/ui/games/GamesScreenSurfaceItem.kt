/*
 * Draws the age gate card: a rounded translucent panel with a title, a note that play uses the
 * in-game currency KR with no real-money deposits or withdrawals, and a button that confirms age
 * through the view model. It reads no screen state, so it looks the same every time it is
 * composed.
 */
package ru.sellara.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class GamesScreenSurfaceItem(
    private val viewModel: GamesViewModel,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color(0x22FFFFFF)) {
            // The 16dp padding frames the whole column, while the top padding on the later
            // children spaces them below the title.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Раздел доступен с 18 лет",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Lowered alpha keeps this note visually below the white title.
                Text(
                    "Игры идут на игровую валюту КР. Ввода и вывода реальных денег нет.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // The click calls confirmAge and nothing else; the card keeps no confirmed flag of
                // its own.
                Button(
                    modifier = Modifier.padding(top = 12.dp),
                    onClick = {
                        viewModel.confirmAge()
                    },
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = KrGold,
                        ),
                    content = { Text("Мне есть 18 лет") },
                )
            }
        }
    }
}
