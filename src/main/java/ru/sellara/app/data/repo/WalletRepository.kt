/*
 * Wraps ApiService for the profile, bank deposits, marketplace, cards, sports betting and pawnshop
 * features, exposing each remote call as a suspend function. Every method sends its request
 * through the private call helper, which moves the work to Dispatchers.IO and rethrows any failure
 * through ApiException.from. Amounts go out as Money.toApiString() strings, and list endpoints are
 * unwrapped to their items. Several write calls attach a freshly generated UUID as an idempotency
 * key, while others such as closeDeposit, deliver, cancel and withdrawPawnItem send only the
 * identifier. The class holds no state besides the api reference.
 */
package ru.sellara.app.data.repo

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.data.net.BetDto
import ru.sellara.app.data.net.CardDto
import ru.sellara.app.data.net.ClosedDepositDto
import ru.sellara.app.data.net.DepositDto
import ru.sellara.app.data.net.DepositProductDto
import ru.sellara.app.data.net.IssuedCardDto
import ru.sellara.app.data.net.MarketItemDto
import ru.sellara.app.data.net.MarketOrderCreatedDto
import ru.sellara.app.data.net.MarketOrderDto
import ru.sellara.app.data.net.MarketOrderResultDto
import ru.sellara.app.data.net.MatchDto
import ru.sellara.app.data.net.OpenDepositRequest
import ru.sellara.app.data.net.OpenedDepositDto
import ru.sellara.app.data.net.OperationDto
import ru.sellara.app.data.net.PawnIssuedDto
import ru.sellara.app.data.net.PawnItemDto
import ru.sellara.app.data.net.PawnLoanDto
import ru.sellara.app.data.net.PawnRedeemedDto
import ru.sellara.app.data.net.PawnStatusDto
import ru.sellara.app.data.net.PawnSubmitRequest
import ru.sellara.app.data.net.PhotoDto
import ru.sellara.app.data.net.PlaceBetRequest
import ru.sellara.app.data.net.ProfileDto
import ru.sellara.app.data.net.PublishItemRequest
import ru.sellara.app.data.net.PublishedItemDto
import ru.sellara.app.domain.Money

/**
 * Репозиторий кошелька/рынка/ломбарда/спорта/банка: каждый вызов выполняется на IO,
 * а любая ошибка переводится в [ApiException].
 */
class WalletRepository(private val api: ApiService) {

    /**
     * Like every method here, the body only forwards to ApiService inside call, so the IO switch
     * and error translation apply to it without extra code.
     */
    suspend fun profile(): ProfileDto = call { api.profile() }

    /** Баланс + холд одним запросом к главному счёту; нечитаемая сумма считается нулём. */
    suspend fun balance(): Pair<Money, Money> = call {
        // Both amounts are read from a single mainAccount response, with balance first and hold
        // second in the pair; an unparseable holdBalance yields (parsed balance, Money.ZERO)
        // instead of an exception.
        val account = api.mainAccount()
        (Money.parse(account.balance) ?: Money.ZERO) to
            (Money.parse(account.holdBalance) ?: Money.ZERO)
    }

    /**
     * The limit is passed as a named argument, defaulting to 30, and only the items list of the
     * response is returned.
     */
    suspend fun operations(limit: Int = 30): List<OperationDto> =
        call { api.operations(limit = limit).items }

    /**
     * Returns just the ageConfirmed flag from the response, not the whole object.
     */
    suspend fun confirmAge(): Boolean = call { api.confirmAge().ageConfirmed }

    // region Банк

    suspend fun depositProducts(): List<DepositProductDto> =
        call { api.depositProducts().items }

    suspend fun deposits(): List<DepositDto> = call { api.deposits().items }

    suspend fun openDeposit(product: String, amount: Money): OpenedDepositDto = call {
        // A new UUID is generated on each invocation, so calling openDeposit twice sends two
        // different idempotency keys.
        api.openDeposit(
            idempotencyKey = UUID.randomUUID().toString(),
            body = OpenDepositRequest(product = product, amount = amount.toApiString()),
        )
    }

    /**
     * Unlike openDeposit, no idempotency key is sent here; only the deposit id goes to the server.
     */
    suspend fun closeDeposit(depositId: String): ClosedDepositDto = call { api.closeDeposit(depositId) }

    // endregion
    // region Рынок

    suspend fun marketItems(query: String? = null): List<MarketItemDto> =
        call { api.marketItems(query = query?.takeIf { it.isNotBlank() }).items }

    suspend fun publishItem(
        category: String,
        title: String,
        description: String,
        price: Money,
    ): PublishedItemDto = call {
        // Price is sent as a string from toApiString, with a fresh per-call key as in openDeposit.
        api.publishItem(
            idempotencyKey = UUID.randomUUID().toString(),
            body = PublishItemRequest(
                category = category,
                title = title,
                description = description,
                price = price.toApiString(),
            ),
        )
    }

    /**
     * Only the item id and a new per-call key are sent; the order details come back in the
     * response.
     */
    suspend fun orderItem(itemId: String): MarketOrderCreatedDto =
        call { api.orderItem(idempotencyKey = UUID.randomUUID().toString(), itemId = itemId) }

    suspend fun orders(): List<MarketOrderDto> = call { api.marketOrders().items }

    /**
     * Order status changes in this and the next two methods carry only the order id and no
     * idempotency key.
     */
    suspend fun deliver(orderId: String): MarketOrderResultDto =
        call { api.markDelivered(orderId) }

    suspend fun complete(orderId: String): MarketOrderResultDto =
        call { api.completeOrder(orderId) }

    suspend fun cancel(orderId: String): MarketOrderResultDto =
        call { api.cancelOrder(orderId) }

    // endregion
    // region Карты

    suspend fun cards(): List<CardDto> = call { api.cards().items }

    /**
     * The design is sent as a one-entry map body, so omitting it sends the literal value
     * "default".
     */
    suspend fun issueCard(design: String = "default"): IssuedCardDto =
        call { api.issueCard(idempotencyKey = UUID.randomUUID().toString(), body = mapOf("design" to design)) }

    /** Возвращает полный номер карты. */
    suspend fun revealCard(cardId: Long): String = call { api.revealCard(cardId).pan }

    /**
     * The server's reply is returned as a raw string map without conversion.
     */
    suspend fun blockCard(cardId: Long): Map<String, String> = call { api.blockCard(cardId) }

    // endregion
    // region Спорт

    suspend fun matches(): List<MatchDto> = call { api.matches().items }

    suspend fun myBets(): List<BetDto> = call { api.myBets().items }

    /** [expectedPrice] — коэффициент, который видел пользователь; уходит на сервер вместе со ставкой. */
    suspend fun placeBet(oddsId: Long, stake: Money, expectedPrice: String): BetDto = call {
        // Stake is converted with toApiString, while expectedPrice is forwarded unchanged as the
        // caller's string.
        api.placeBet(
            idempotencyKey = UUID.randomUUID().toString(),
            body = PlaceBetRequest(
                oddsId = oddsId,
                stake = stake.toApiString(),
                expectedPrice = expectedPrice,
            ),
        )
    }

    // endregion
    // region Ломбард

    suspend fun pawnItems(): List<PawnItemDto> = call { api.pawnItems().items }

    suspend fun pawnLoans(): List<PawnLoanDto> = call { api.pawnLoans().items }

    suspend fun submitPawnItem(
        title: String,
        description: String,
        declaredValue: Money,
        category: String,
        photoUrl: String? = null,
    ): PawnItemDto = call {
        // photoUrl defaults to null, so an item can be submitted without a photo reference.
        api.submitPawnItem(
            idempotencyKey = UUID.randomUUID().toString(),
            body = PawnSubmitRequest(
                category = category,
                title = title,
                description = description,
                declaredValue = declaredValue.toApiString(),
                photoUrl = photoUrl,
            ),
        )
    }

    /** Загружает снимок предмета байтами как multipart-часть `photo`. */
    suspend fun uploadPawnPhoto(bytes: ByteArray, fileName: String = "photo.jpg"): PhotoDto = call {
        val part = MultipartBody.Part.createFormData(
            "photo",
            fileName,
            bytes.toRequestBody("image/*".toMediaType()),
        )
        api.uploadPawnPhoto(part)
    }

    /**
     * Accepting an offer uses a fresh per-call key, like the other write calls that carry one.
     */
    suspend fun acceptPawnOffer(itemId: String): PawnIssuedDto =
        call { api.acceptPawnOffer(idempotencyKey = UUID.randomUUID().toString(), itemId = itemId) }

    /**
     * Withdrawal sends only the item id, without an idempotency key.
     */
    suspend fun withdrawPawnItem(itemId: String): PawnStatusDto =
        call { api.withdrawPawnItem(itemId) }

    /**
     * Redemption carries a new UUID key on each call, so two calls send different keys.
     */
    suspend fun redeemPawnLoan(loanId: String): PawnRedeemedDto =
        call { api.redeemPawnLoan(idempotencyKey = UUID.randomUUID().toString(), loanId = loanId) }

    // endregion

    private suspend fun <T> call(block: suspend () -> T): T =
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (throwable: Throwable) {
                // Any Throwable from the block is replaced by whatever ApiException.from builds,
                // so callers handle a single exception type; it is thrown inside withContext and
                // surfaces to the suspended caller.
                throw ApiException.from(throwable)
            }
        }
}
