/*
 * Defines two market tabs; MarketUiState starts on FEED by default.
 */
package ru.sellara.app.ui.market

enum class MarketTab { FEED, ORDERS }
