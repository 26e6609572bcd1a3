/*
 * Gives each list index the key computed from the item at that position.
 */
package ru.sellara.app.ui.market

internal class ItemKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
