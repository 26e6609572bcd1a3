/*
 * Names the two tabs the betting state can show; BettingUiState starts on MATCHES.
 */
package ru.sellara.app.ui.betting

enum class BettingTab { MATCHES, MY_BETS }
