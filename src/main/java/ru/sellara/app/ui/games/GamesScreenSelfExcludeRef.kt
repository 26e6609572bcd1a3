/*
 * Turns a day count into a call to the view model's selfExclude.
 */
package ru.sellara.app.ui.games

internal class GamesScreenSelfExcludeRef(
    private val viewModel: GamesViewModel,
) : Function1<Int, Unit> {
    override fun invoke(
        days: Int,
    ) {
        viewModel.selfExclude(days)
    }
}
