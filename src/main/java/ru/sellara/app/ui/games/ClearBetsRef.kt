/*
 * Wraps RouletteViewModel.clear as a plain no-argument click callback.
 */
package ru.sellara.app.ui.games

class ClearBetsRef(private val viewModel: RouletteViewModel) : () -> Unit {
    override fun invoke() = viewModel.clear()
}
