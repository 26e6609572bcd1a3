package ru.sellara.app.ui.market

/**
 * Maps every item, null included, to null; stateless, so one shared instance serves all callers.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
