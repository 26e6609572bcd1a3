package ru.sellara.app.ui.deposits

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.sellara.app.data.net.DepositDto
import ru.sellara.app.data.net.DepositProductDto
import ru.sellara.app.domain.Money
import ru.sellara.app.ui.components.InfoBanner
import ru.sellara.app.ui.theme.KrColors

/** Вклады: продукты на выбор, сумма и открытие; ниже — мои вклады, каждый можно закрыть. */
@Composable
fun DepositsScreen(model: DepositsViewModel, modifier: Modifier = Modifier) {
    val state by model.state.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column {
                Text("Вклады", style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Доступно: ${state.balance.format()}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (state.isLoading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        state.error?.let { item { InfoBanner(it, borderColor = KrColors.ruby) } }
        state.message?.let { item { InfoBanner(it, borderColor = KrColors.emerald) } }

        items(state.products, key = { it.code }) { product ->
            ProductCard(product, selected = state.selected?.code == product.code, onSelect = { model.select(product) })
        }
        item {
            OutlinedTextField(
                value = state.amountInput,
                onValueChange = model::onAmountChange,
                label = { Text("Сумма вклада") },
                supportingText = state.selected?.let { { Text("Минимум ${Money.parse(it.minAmount)?.format() ?: it.minAmount}") } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        item {
            Button(onClick = model::open, enabled = state.canOpen, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть вклад")
            }
        }

        item { Text("Мои вклады", style = MaterialTheme.typography.titleMedium) }
        items(state.deposits, key = { it.depositId }) { deposit ->
            DepositCard(deposit, enabled = !state.isSubmitting, onClose = { model.close(deposit.depositId) })
        }
    }
}

/** Продукт вклада: ставка, срок и минимум; выбранный обведён изумрудом. */
@Composable
private fun ProductCard(product: DepositProductDto, selected: Boolean, onSelect: () -> Unit) {
    Surface(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(2.dp, KrColors.emerald) else null,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(product.title, style = MaterialTheme.typography.titleMedium)
            Text(
                "${product.ratePercent} % годовых · ${product.termDays} дн. · от ${Money.parse(product.minAmount)?.format() ?: product.minAmount}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Открытый вклад: остаток с процентами и срок; «Закрыть» выключена, пока идёт запрос. */
@Composable
private fun DepositCard(deposit: DepositDto, enabled: Boolean, onClose: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(deposit.title, style = MaterialTheme.typography.titleMedium)
            Text(
                Money.parse(deposit.balance)?.format() ?: deposit.balance,
                color = KrColors.emerald,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "${deposit.ratePercent} % · до ${deposit.maturesOn}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onClose, enabled = enabled) { Text("Закрыть вклад") }
        }
    }
}
