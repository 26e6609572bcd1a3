package ru.sellara.app.ui.betting

// Maps a list index to the key of the item at that index
class BettingItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException, and a null item is passed on to
     * key.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
