/*
 * Click callback that passes its bound loan to the view model's redeem.
 */
package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnLoanDto

internal class PawnLoanRedeemAction(private val viewModel: PawnViewModel, private val loan: PawnLoanDto) : () -> Unit {
    override fun invoke() {
        viewModel.redeem(loan)
    }
}
