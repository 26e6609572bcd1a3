/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, grouped into auth, profile,
 * account, transfers, games, bets, cards, deposits, market and pawn. Calls that create or move
 * value take an Idempotency-Key header from the caller. Status changes on an existing card,
 * deposit, market order or pawn item go by a path id alone. Some flows need a fixed order: a
 * blackjack round is dealt before actions are sent for its id.
 */
package ru.sellara.app.data.net

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Контракт бэкенда. X-Device-Id/X-App-Version проставляет AuthInterceptor на каждом запросе.
 */
interface ApiService {

    // ---- Auth ----
    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): RegisterResponse

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Refresh and logout both send RefreshRequest. Logout declares no return body, so the suspend
     * call completes with Unit on success and throws on a non-2xx status.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): RefreshResponse

    @POST("auth/logout")
    suspend fun logout(@Body body: RefreshRequest)

    // ---- Профиль / согласие 18+ ----
    @GET("me")
    suspend fun profile(): ProfileDto

    @POST("me/confirm-age")
    suspend fun confirmAge(): AgeConfirmationDto

    // ---- Счёт и операции ----
    @GET("accounts/main")
    suspend fun mainAccount(): AccountDto

    @GET("operations")
    suspend fun operations(
        @Query("limit") limit: Int = 30,
        @Query("cursor") cursor: Long? = null,
    ): ListResponse<OperationDto>

    // ---- Переводы ----
    @GET("recipients/resolve")
    suspend fun resolveRecipient(
        @Query("type") type: String,
        @Query("value") value: String,
    ): RecipientDto

    @GET("transfers/tariffs")
    suspend fun tariffs(): TariffsDto

    /**
     * The caller creates the Idempotency-Key. A retry of the same transfer should reuse its key
     * and a new transfer needs a new one, since that header is how a server tells a resend from a
     * new request.
     */
    @POST("transfers")
    suspend fun transfer(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: TransferRequest,
    ): TransferResponse

    // ---- Игры ----
    @GET("games")
    suspend fun games(): GamesCatalogDto

    @GET("games/fair")
    suspend fun fairness(): FairnessDto

    // Roulette
    @GET("games/limits")
    suspend fun gameLimits(): GameLimitsDto

    /**
     * Only limit is sent, defaulting to 30, with no cursor parameter, so this call cannot page
     * past the first batch of rounds.
     */
    @GET("games/history")
    suspend fun gameHistory(@Query("limit") limit: Int = 30): ListResponse<GameRoundDto>

    /**
     * Self-exclusion and limit updates both answer with the resulting GameLimitsDto, which the
     * caller can use as the current limits.
     */
    @POST("games/self-exclude")
    suspend fun selfExclude(@Body body: SelfExcludeRequest): GameLimitsDto

    @POST("games/limits")
    suspend fun updateGameLimits(@Body body: LimitsRequest): GameLimitsDto

    /**
     * A stake-taking call: the caller-made Idempotency-Key lets a resend after a timeout be
     * matched to the first spin instead of counting as a new one.
     */
    @POST("games/roulette/spin")
    suspend fun spin(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: SpinRequest,
    ): SpinResultDto

    // Provably-fair seed management
    @POST("games/fair/rotate")
    suspend fun rotateSeed(@Body body: RotateRequest): SeedRotationDto

    /**
     * Rotation returns a SeedRotationDto, while setting the client seed returns a full FairnessDto
     * of the same type as fairness().
     */
    @POST("games/fair/client-seed")
    suspend fun setClientSeed(@Body body: ClientSeedRequest): FairnessDto

    // Blackjack: deal -> act.
    @POST("games/blackjack")
    suspend fun dealBlackjack(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: DealRequest,
    ): BlackjackRoundDto

    /**
     * roundId goes into the URL path. Each action is a separate POST with its own Idempotency-Key
     * parameter, apart from the one given to the deal call.
     */
    @POST("games/blackjack/{id}/act")
    suspend fun blackjackAction(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Path("id") roundId: String,
        @Body body: ActionRequest,
    ): BlackjackRoundDto

    // ---- Ставки: матчи, мои ставки, новая ставка ----
    @GET("matches")
    suspend fun matches(): ListResponse<MatchDto>

    @GET("bets")
    suspend fun myBets(): ListResponse<BetDto>

    @POST("bets")
    suspend fun placeBet(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: PlaceBetRequest,
    ): BetDto

    // ---- Карты: выпуск, реквизиты, блокировка, QR ----
    @GET("cards")
    suspend fun cards(): ListResponse<CardDto>

    /**
     * The body is a plain string map serialized as a JSON object, so its key names are not checked
     * at compile time.
     */
    @POST("cards")
    suspend fun issueCard(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: Map<String, String>,
    ): IssuedCardDto

    /**
     * Card ids are Long here, while deposit, market and pawn ids are String.
     */
    @GET("cards/{id}/pan")
    suspend fun revealCard(@Path("id") cardId: Long): PanDto

    /**
     * Blocking returns a raw string map rather than a typed DTO.
     */
    @POST("cards/{id}/block")
    suspend fun blockCard(@Path("id") cardId: Long): Map<String, String>

    @POST("qr")
    suspend fun createQr(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: QrCreateRequest,
    ): QrDto

    // ---- Вклады: продукты, открытие, закрытие ----
    @GET("deposits/products")
    suspend fun depositProducts(): ListResponse<DepositProductDto>

    @GET("deposits")
    suspend fun deposits(): ListResponse<DepositDto>

    @POST("deposits")
    suspend fun openDeposit(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: OpenDepositRequest,
    ): OpenedDepositDto

    /**
     * Closing takes no Idempotency-Key, unlike opening a deposit.
     */
    @POST("deposits/{id}/close")
    suspend fun closeDeposit(@Path("id") depositId: String): ClosedDepositDto

    // ---- Цифровой рынок: каталог, выкладка, заказы ----
    @GET("market/items")
    suspend fun marketItems(
        @Query("category") category: String? = null,
        @Query("q") query: String? = null,   // серверный поиск
    ): ListResponse<MarketItemDto>

    @GET("market/orders")
    suspend fun marketOrders(): ListResponse<MarketOrderDto>

    @POST("market/items")
    suspend fun publishItem(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: PublishItemRequest,
    ): PublishedItemDto

    /**
     * Ordering sends no body, so the item is chosen only by the path id.
     */
    @POST("market/items/{id}/order")
    suspend fun orderItem(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Path("id") itemId: String,
    ): MarketOrderCreatedDto

    // Переходы статуса заказа:
    @POST("market/orders/{id}/deliver")
    suspend fun markDelivered(@Path("id") orderId: String): MarketOrderResultDto

    /**
     * Each status transition takes only the order id. Whether a transition is allowed from the
     * order's current status is not checked here.
     */
    @POST("market/orders/{id}/complete")
    suspend fun completeOrder(@Path("id") orderId: String): MarketOrderResultDto

    @POST("market/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") orderId: String): MarketOrderResultDto

    // ---- Ломбард ----
    @POST("pawn/photo")
    @Multipart
    suspend fun uploadPawnPhoto(@Part photo: MultipartBody.Part): PhotoDto

    /**
     * The photo goes up through the multipart call, while submission is a separate JSON request
     * carrying its own Idempotency-Key.
     */
    @POST("pawn/items")
    suspend fun submitPawnItem(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body body: PawnSubmitRequest,
    ): PawnItemDto

    @GET("pawn/items")
    suspend fun pawnItems(): ListResponse<PawnItemDto>

    @POST("pawn/items/{id}/withdraw")
    suspend fun withdrawPawnItem(@Path("id") itemId: String): PawnStatusDto

    /**
     * Accepting an offer uses the pawn item id, whereas redeeming uses a loan id from pawnLoans().
     * Both carry an Idempotency-Key.
     */
    @POST("pawn/items/{id}/accept")
    suspend fun acceptPawnOffer(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Path("id") itemId: String,
    ): PawnIssuedDto

    @GET("pawn/loans")
    suspend fun pawnLoans(): ListResponse<PawnLoanDto>

    @POST("pawn/loans/{id}/redeem")
    suspend fun redeemPawnLoan(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Path("id") loanId: String,
    ): PawnRedeemedDto
}
