/*
 * Content-type function that returns null for every item, whatever its value.
 */
package ru.sellara.app.ui.pawn

object PawnItemsNoContentType : Function1<Any, Nothing?> {
  override operator fun invoke(item: Any): Nothing? = null

}
