/*
 * Immutable value pairing a bet spot's type and value with its display label.
 */
package ru.sellara.app.ui.games

data class BetSpot(val type: String, val value: String, val label: String)
