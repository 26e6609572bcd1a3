/*
 * Wraps RouletteViewModel.spin as a plain no-argument click callback.
 */
package ru.sellara.app.ui.games

class SpinRef(private val viewModel: RouletteViewModel) : () -> Unit {
    override fun invoke() = viewModel.spin()
}
