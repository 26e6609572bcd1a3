package ru.sellara.app

/**
 * The bottom bar's tabs; internal, so MainShell in MainActivity.kt can use it.
 */
internal enum class Tab { HOME, TRANSFER, MARKET, PAWN, DEPOSITS }
