package ru.sellara.app.ui.betting

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index
class BettingItemKeyFallback(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException, and a null item is passed on to
     * key.
     */
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
