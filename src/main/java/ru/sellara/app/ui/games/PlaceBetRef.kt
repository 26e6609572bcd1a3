/*
 * Wraps RouletteViewModel.place as a callback taking the tapped BetSpot.
 */
package ru.sellara.app.ui.games

class PlaceBetRef(private val viewModel: RouletteViewModel) : (BetSpot) -> Unit {
    override fun invoke(spot: BetSpot) = viewModel.place(spot)
}
