package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto

class PawnItemsContentType(
  private val contentType: Function1<PawnItemDto, Any?>,
  private val items: List<PawnItemDto>,
) : Function1<Int, Any?> {
  /**
   * Maps a position to its item's content type, which may be null.
   * Reads items at call time, so indices must match this list.
   */
  override operator fun invoke(index: Int): Any? = contentType(items[index])

}
