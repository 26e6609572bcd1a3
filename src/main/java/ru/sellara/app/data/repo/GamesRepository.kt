package ru.sellara.app.data.repo

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.sellara.app.data.net.ActionRequest
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.data.net.BlackjackRoundDto
import ru.sellara.app.data.net.ClientSeedRequest
import ru.sellara.app.data.net.DealRequest
import ru.sellara.app.data.net.FairnessDto
import ru.sellara.app.data.net.GameLimitsDto
import ru.sellara.app.data.net.GameRoundDto
import ru.sellara.app.data.net.GamesCatalogDto
import ru.sellara.app.data.net.LimitsRequest
import ru.sellara.app.data.net.RotateRequest
import ru.sellara.app.data.net.RouletteBetDto
import ru.sellara.app.data.net.SeedRotationDto
import ru.sellara.app.data.net.SelfExcludeRequest
import ru.sellara.app.data.net.SpinRequest
import ru.sellara.app.data.net.SpinResultDto
import ru.sellara.app.domain.Money

/**
 * Roulette and blackjack API access, plus fairness seeds and game limits.
 * Money-affecting calls (spin, deal, act) send an idempotency key. It defaults
 * to a fresh UUID, so a caller that wants to retry with the same key can pass its own.
 */
class GamesRepository(private val api: ApiService) {
    suspend fun catalog(): GamesCatalogDto = call { api.games() }
    /**
     * Only the items of the response are returned. The limit defaults to 30.
     */
    suspend fun history(limit: Int = 30): List<GameRoundDto> = call { api.gameHistory(limit).items }
    suspend fun fairness(): FairnessDto = call { api.fairness() }
    /**
     * A blank or whitespace-only client seed is sent as null, never as an empty string. A null
     * argument is also sent as null.
     */
    suspend fun rotateSeed(clientSeed: String? = null): SeedRotationDto = call { api.rotateSeed(RotateRequest(clientSeed?.takeIf { it.isNotBlank() })) }
    /**
     * Unlike rotateSeed, the seed goes out exactly as given, with no blank filtering.
     */
    suspend fun setClientSeed(seed: String): FairnessDto = call { api.setClientSeed(ClientSeedRequest(seed)) }

    /**
     * The default key is made anew on every call. A retry after a timeout must pass the first
     * call's key, or it goes out as a separate spin.
     */
    suspend fun spin(bets: List<RouletteBetDto>, idempotencyKey: String = newKey()): SpinResultDto =
        call { api.spin(idempotencyKey, SpinRequest(bets)) }

    /**
     * The stake is sent in its string form from toApiString, not as a number.
     */
    suspend fun deal(stake: Money, idempotencyKey: String = newKey()): BlackjackRoundDto =
        call { api.dealBlackjack(idempotencyKey, DealRequest(stake.toApiString())) }

    suspend fun act(roundId: String, action: String, idempotencyKey: String = newKey()): BlackjackRoundDto =
        call { api.blackjackAction(idempotencyKey, roundId, ActionRequest(action)) }

    suspend fun limits(): GameLimitsDto = call { api.gameLimits() }
    suspend fun updateLimits(singleStake: String?, dailyLoss: String?): GameLimitsDto =
        call { api.updateGameLimits(LimitsRequest(singleStake, dailyLoss)) }

    suspend fun selfExclude(days: Int): GameLimitsDto = call { api.selfExclude(SelfExcludeRequest(days)) }

    /** Runs the request on the IO dispatcher and maps any failure to an [ApiException]. */
    private suspend fun <T> call(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { runCatching { block() }.getOrElse { throw ApiException.from(it) } }

    companion object {
        /**
         * A random UUID string, for example 36 characters with hyphens.
         */
        fun newKey(): String = UUID.randomUUID().toString()
    }
}
