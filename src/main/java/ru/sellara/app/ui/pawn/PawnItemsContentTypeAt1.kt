package ru.sellara.app.ui.pawn

import ru.sellara.app.data.net.PawnItemDto

class PawnItemsContentTypeAt1(
  private val contentType: Function1<PawnItemDto, Any?>,
  private val items: List<PawnItemDto>,
) : Function1<Int, Any?> {
  /**
   * Maps a position to its item's content type, which may be null.
   */
  override operator fun invoke(p1: Int): Any? = contentType(items.get(p1))

}
