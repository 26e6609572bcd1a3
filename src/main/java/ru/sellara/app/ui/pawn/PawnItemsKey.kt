/*
 * Adapts a per-item key function into a per-index lookup over a fixed item list.
 */
package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto

class PawnItemsKey(private val key: Function1<PawnItemDto, String>, private val items: List<PawnItemDto>) :
    Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])

}
