/*
 * Turns a function over list items into an index-based lookup on a fixed list.
 */
package ru.sellara.app.ui.market

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
