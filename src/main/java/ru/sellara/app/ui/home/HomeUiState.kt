/*
 * Immutable snapshot of the home screen; the defaults give an empty screen with zero balance and
 * hold and betting enabled.
 */
package ru.sellara.app.ui.home

import ru.sellara.app.domain.Money

data class HomeUiState(
    val userName: String = "",
    val balance: Money = Money.ZERO,
    val hold: Money = Money.ZERO,
    val operations: List<OperationUi> = emptyList(),
    val outboundLockedDays: Int = 0,      // >0 ⇒ исходящие переводы заблокированы
    val bettingEnabled: Boolean = true,
)
