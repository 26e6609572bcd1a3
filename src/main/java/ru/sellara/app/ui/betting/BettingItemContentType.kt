package ru.sellara.app.ui.betting

// Maps a list index to the content type of the item at that index
class BettingItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException, and a null item is passed on to
     * contentType.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
