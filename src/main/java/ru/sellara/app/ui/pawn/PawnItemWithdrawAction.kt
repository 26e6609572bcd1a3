/*
 * Click callback that passes its bound item to the view model's withdraw.
 */
package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto

internal class PawnItemWithdrawAction(private val viewModel: PawnViewModel, private val item: PawnItemDto) : () -> Unit {
    override fun invoke() {
        viewModel.withdraw(item)
    }
}
