/*
 * Wraps RouletteViewModel.remove as a callback taking the BetSpot.
 */
package ru.sellara.app.ui.games

class RemoveBetRef(private val viewModel: RouletteViewModel) : (BetSpot) -> Unit {
    override fun invoke(spot: BetSpot) = viewModel.remove(spot)
}
