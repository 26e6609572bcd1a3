package ru.sellara.app.ui.cards

import ru.sellara.app.data.net.CardDto
import ru.sellara.app.data.net.IssuedCardDto

/**
 * loading starts true, so the first state shown is a loading state.
 */
data class CardsUiState(
    val cards: List<CardDto> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    /** Только что выпущенная карта; сбрасывается через dismissIssued(). */
    val justIssued: IssuedCardDto? = null,
    /** PAN, полученный через revealCard; сбрасывается через hideRevealed(). */
    val revealed: Pair<Long, String>? = null, // cardId -> pan
    val error: String? = null,
)
