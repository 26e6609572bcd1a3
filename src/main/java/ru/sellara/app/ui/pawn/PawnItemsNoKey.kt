package ru.sellara.app.ui.pawn

object PawnItemsNoKey : Function1<Any, Nothing?> {
  /**
   * Ignores its argument and always returns null for any input.
   */
  override operator fun invoke(p1: Any): Nothing? = null

}
