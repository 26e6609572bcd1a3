/*
 * One row of the home operations list, built by HomeViewModel.
 */
package ru.sellara.app.ui.home

import ru.sellara.app.domain.Money

data class OperationUi(
    val id: String,
    val title: String,
    val subtitle: String,
    val amount: Money,
    val incoming: Boolean,   // зачисление
)
