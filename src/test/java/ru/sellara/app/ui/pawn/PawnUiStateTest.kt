package ru.sellara.app.ui.pawn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** PawnUiState.canSubmit: each condition that keeps the send button off. */
class PawnUiStateTest {
    // Shortest accepted form: three title and ten description characters once trimmed.
    private val filled = PawnUiState(newTitle = " abc ", newDescription = " 0123456789 ", newDeclaredValue = "1 500,50")

    @Test
    fun canSubmitOnlyWhenIdleAndFilledIn() {
        assertTrue(filled.canSubmit)
        assertFalse(filled.copy(busyId = "new").canSubmit)
        assertFalse(filled.copy(newTitle = "  ab  ").canSubmit)
        assertFalse(filled.copy(newDescription = " 012345678 ").canSubmit)
        assertFalse(filled.copy(newDeclaredValue = "").canSubmit)
        assertFalse(filled.copy(newDeclaredValue = "1.2.3").canSubmit)
        assertFalse(filled.copy(newDeclaredValue = "0,00").canSubmit)
    }
}
