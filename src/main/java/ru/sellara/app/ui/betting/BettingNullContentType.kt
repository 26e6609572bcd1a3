package ru.sellara.app.ui.betting

// Default content type: no type for any item
object BettingNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item, including null, maps to null.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
