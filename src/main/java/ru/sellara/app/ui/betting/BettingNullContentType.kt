package ru.sellara.app.ui.betting

import kotlin.jvm.internal.Lambda

// Default content type: no type for any item
object BettingNullContentType : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item, including null, maps to null.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
