package ru.sellara.app

/** Внутренний стек навигации вкладки «Игры». */
private enum class GamesRoute { HUB, ROULETTE, BLACKJACK }
