package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto

class PawnItemsContentTypeAt2(
  private val contentType: Function1<PawnItemDto, Any?>,
  private val items: List<PawnItemDto>,
) : Function1<Int, Any?> {
  /**
   * Reads items at call time, so indices must match this list.
   */
  override operator fun invoke(p1: Int): Any? = contentType(items.get(p1))

}
