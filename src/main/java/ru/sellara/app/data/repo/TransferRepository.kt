/*
 * Wraps ApiService calls for tariffs, balance, recipient lookup, transfers and QR creation,
 * running each on the IO dispatcher and rethrowing any failure as ApiException.from(it). Amount
 * strings from the server are parsed into Money, and most fields fall back to Money.ZERO when
 * parsing returns null. Tariffs are cached in memory and cleared after a successful transfer, so
 * the next tariffs() call fetches fresh fees and daily spending.
 */
package ru.sellara.app.data.repo

import java.math.BigDecimal
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.net.ApiService
import ru.sellara.app.data.net.QrCreateRequest
import ru.sellara.app.data.net.TransferRequest
import ru.sellara.app.domain.Money

class TransferRepository(private val api: ApiService) {

    /**
     * Volatile so a value written on one IO thread is seen by callers on other threads; no lock
     * guards it, so two concurrent refreshes can both fetch.
     */
    @Volatile
    private var cachedTariffs: Tariffs? = null

    suspend fun tariffs(forceRefresh: Boolean = false): Tariffs = withContext(Dispatchers.IO) {
        // The cache is used unless forceRefresh is set; an empty cache falls through to a fetch
        // either way.
        if (!forceRefresh) cachedTariffs?.let { return@withContext it }
        runCatching {
            val t = api.tariffs()
            // If BigDecimal rejects the fee percent, the error is caught by runCatching and
            // surfaces as ApiException, rather than defaulting to zero like the Money fields.
            Tariffs(
                feePercent = BigDecimal(t.feePercent),
                feeMin = Money.parse(t.feeMin) ?: Money.ZERO,
                feeMax = Money.parse(t.feeMax) ?: Money.ZERO,
                freeTransfersLeft = t.freeTransfersLeft,
                maxAmount = Money.parse(t.maxAmount) ?: Money.ZERO,
                dailyLimit = Money.parse(t.dailyLimit) ?: Money.ZERO,
                dailySpent = Money.parse(t.dailySpent) ?: Money.ZERO,
                outboundLocked = t.outboundLocked,
                outboundUnlocksAt = t.outboundUnlocksAt,
            ).also { cachedTariffs = it }
        }.getOrElse { throw ApiException.from(it) }
    }

    suspend fun balance(): Money = withContext(Dispatchers.IO) {
        runCatching { Money.parse(api.mainAccount().balance) ?: Money.ZERO }
            .getOrElse { throw ApiException.from(it) }
    }

    suspend fun resolveRecipient(kind: RecipientKind, value: String): Recipient =
        withContext(Dispatchers.IO) {
            runCatching {
                val r = api.resolveRecipient(kind.api, value)
                // The amount stays nullable here, so a recipient without a preset amount yields
                // null instead of zero.
                Recipient(r.name, r.masked, Money.parse(r.amount), r.comment)
            }.getOrElse { throw ApiException.from(it) }
        }

    suspend fun transfer(
        kind: RecipientKind,
        recipient: String,
        amount: Money?,
        comment: String?,
        idempotencyKey: String,
    ): TransferReceipt = withContext(Dispatchers.IO) {
        runCatching {
            // The caller supplies the idempotency key, so retries of one transfer can reuse it;
            // blank comments are sent as null.
            val r = api.transfer(
                idempotencyKey,
                TransferRequest(
                    kind = kind.api,
                    recipient = recipient,
                    amount = amount?.let(Money::toApiString),
                    comment = comment?.takeIf { it.isNotBlank() },
                ),
            )
            // The cache is cleared only after the response maps without error, so a failed
            // transfer keeps the cached tariffs.
            TransferReceipt(
                transactionId = r.transactionId,
                recipientName = r.recipient.name,
                amount = Money.parse(r.amount) ?: Money.ZERO,
                fee = Money.parse(r.fee) ?: Money.ZERO,
                total = Money.parse(r.total) ?: Money.ZERO,
                balanceAfter = Money.parse(r.balanceAfter) ?: Money.ZERO,
            ).also { cachedTariffs = null }
        }.getOrElse { throw ApiException.from(it) }
    }

    suspend fun createQr(amount: Money?, comment: String?): String =
        withContext(Dispatchers.IO) {
            runCatching {
                // Each call generates a new random key, so calling createQr again sends a
                // different key.
                api.createQr(
                    idempotencyKey = UUID.randomUUID().toString(),
                    body = QrCreateRequest(
                        amount = amount?.let(Money::toApiString),
                        comment = comment?.takeIf { it.isNotBlank() },
                    ),
                ).payload
            }.getOrElse { throw ApiException.from(it) }
        }
}
