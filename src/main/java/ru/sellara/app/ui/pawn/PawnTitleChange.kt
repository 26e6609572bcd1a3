/*
 * Function object forwarding each edited title string to onTitleChange.
 */
package ru.sellara.app.ui.pawn

internal class PawnTitleChange(private val viewModel: PawnViewModel) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.onTitleChange(title)
    }
}
