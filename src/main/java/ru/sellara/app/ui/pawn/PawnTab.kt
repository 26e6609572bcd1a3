/*
 * The pawn UI state can be on one of three tabs and starts on NEW.
 */
package ru.sellara.app.ui.pawn

enum class PawnTab {
    NEW,
    ITEMS,
    LOANS,
}
