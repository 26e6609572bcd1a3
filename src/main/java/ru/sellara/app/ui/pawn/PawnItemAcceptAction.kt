/*
 * Click callback that passes its bound item to the view model's acceptOffer.
 */
package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto

internal class PawnItemAcceptAction(private val viewModel: PawnViewModel, private val item: PawnItemDto) : () -> Unit {
    override fun invoke() {
        viewModel.acceptOffer(item)
    }
}
