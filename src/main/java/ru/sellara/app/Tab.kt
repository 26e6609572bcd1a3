package ru.sellara.app

/**
 * Private at file level, so usable only inside Tab.kt.
 */
private enum class Tab { HOME, TRANSFER, MARKET, PAWN, DEPOSITS }
