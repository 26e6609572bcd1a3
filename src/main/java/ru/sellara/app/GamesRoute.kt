package ru.sellara.app

/**
 * Внутренний стек навигации вкладки «Игры».
 * ROULETTE and BLACKJACK always return to HUB, and HUB returns to the tabs.
 */
internal enum class GamesRoute { HUB, ROULETTE, BLACKJACK }
