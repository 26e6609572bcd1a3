/*
 * Forwards the stake and daily-loss strings, unparsed, to the view model's tightenLimits as a
 * two-argument function.
 */
package ru.sellara.app.ui.games

internal class GamesScreenTightenLimitsRef(
    private val viewModel: GamesViewModel,
) : Function2<String, String, Unit> {
    override fun invoke(
        singleStake: String,
        dailyLoss: String,
    ) {
        viewModel.tightenLimits(singleStake, dailyLoss)
    }
}
