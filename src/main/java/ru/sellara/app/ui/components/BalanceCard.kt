package ru.sellara.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.theme.KrColors

/** Карточка счёта: доступный баланс и сумма в холде. */
@Composable
fun BalanceCard(
    balanceRub: Money,
    holdRub: Money,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(KrColors.cardGradient)
            .padding(20.dp),
    ) {
        Text("Баланс", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelLarge)
        Text(balanceRub.format(), color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Text(
            "В холде: ${holdRub.format()}",
            modifier = Modifier.padding(top = 6.dp),
            color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
