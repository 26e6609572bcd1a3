/*
 * A content-type function that gives every item the same null type.
 */
package ru.sellara.app.ui.market

internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
