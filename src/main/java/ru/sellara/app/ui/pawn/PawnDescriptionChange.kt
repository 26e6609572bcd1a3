/*
 * Function object forwarding each edited description string to the view model's
 * onDescriptionChange.
 */
package ru.sellara.app.ui.pawn

internal class PawnDescriptionChange(private val viewModel: PawnViewModel) : (String) -> Unit {
    override fun invoke(description: String) {
        viewModel.onDescriptionChange(description)
    }
}
