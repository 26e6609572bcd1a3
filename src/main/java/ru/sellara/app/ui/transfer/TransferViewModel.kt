/*
 * Holds the state and one-shot events for a money transfer screen. refresh loads tariffs and
 * balance into a shared TransferUiState, and the input handlers clean up the recipient, amount and
 * comment there. A valid-looking recipient starts a debounced lookup through the repository.
 * submit checks the outbound lock, whether the form can be sent and the confirmation threshold
 * before it calls the repository. An idempotency key ties each transfer attempt together: edits
 * replace it, except while a submit is running, and a success replaces it.
 */
package ru.sellara.app.ui.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.sellara.app.data.net.ApiException
import ru.sellara.app.data.repo.RecipientKind
import ru.sellara.app.data.repo.TransferRepository
import ru.sellara.app.domain.Luhn
import ru.sellara.app.domain.Money
import ru.sellara.app.domain.QrCodec
import ru.sellara.app.domain.QrParseResult

class TransferViewModel constructor(
    private val repository: TransferRepository
) : ViewModel() {
    private val _state = MutableStateFlow(TransferUiState())
    val state: StateFlow<TransferUiState> = _state.asStateFlow()
    /**
     * A buffered channel lets emit hand over messages without waiting, and receiveAsFlow gives
     * each event to one collector only.
     */
    private val _events = Channel<TransferEvent>(Channel.BUFFERED)
    val events: Flow<TransferEvent> = _events.receiveAsFlow()
    /**
     * Only the latest recipient lookup may write to state, so each new lookup cancels the one held
     * here.
     */
    private var resolveJob: Job? = null
    /**
     * Sent with every transfer call, so a retry without edits reuses the same key.
     */
    private var idempotencyKey: String = UUID.randomUUID().toString()
    init { refresh() }

    /**
     * Tariffs and then balance are fetched one after the other, and state is written once after
     * both. If either call fails, nothing is stored and only the error fields change.
     */
    fun refresh() {
        viewModelScope.launch {
            runCatching {
                val t = repository.tariffs(true)
                val b = repository.balance()
                _state.update {
                    // The lock is rebuilt from the tariffs on every refresh, so it is cleared once
                    // the server no longer reports outbound transfers as locked.
                    it.copy(
                        tariffs = t,
                        balance = b,
                        outboundLock = if (t.outboundLocked) OutboundLock(
                            t.outboundUnlocksAt,
                            daysUntil(t.outboundUnlocksAt)
                        ) else null
                    )
                }
            }.onFailure(::emitError)
        }
    }

    /**
     * A pending lookup is cancelled first, so a result for the old kind cannot land after the
     * input is cleared.
     */
    fun onKindChange(kind: RecipientKind) {
        resolveJob?.cancel()
        newAttemptKey()

        _state.update {
            it.copy(
                kind = kind,
                recipientInput = "",
                resolved = null,
                recipientError = null,
                error = null
            )
        }
    }

    fun onRecipientChange(input: String) {
        // For cards, only digits are kept, up to 19. For example, "4276 1234-5" becomes
        // "427612345".
        val normalized = if (_state.value.kind == RecipientKind.CARD) {
            input.filter(Char::isDigit).take(19)
        } else {
            input
        }

        newAttemptKey()
        _state.update {
            it.copy(
                recipientInput = normalized,
                resolved = null,
                recipientError = null
            )
        }

        scheduleResolve(normalized)
    }

    fun onAmountChange(input: String) {
        // Worked example: "1.234,567" becomes "1,234,567" and splits into three parts. It ends as
        // "1,23", because parts after the second are dropped and the fraction keeps two digits.
        // Empty input splits to [""], so parts[0] always exists.
        val sanitized = input
            .filter { it.isDigit() || it == ',' || it == '.' }
            .replace('.', ',')
            .split(',')
            .let { parts ->
                if (parts.size <= 1) parts[0]
                else parts[0] + "," + parts[1].take(2)
            }
            .take(12)

        newAttemptKey()
        _state.update {
            it.copy(
                amountInput = sanitized,
                error = null
            )
        }
    }

    fun onCommentChange(text: String) = _state.update {
        it.copy(comment = text.take(140))
    }

    fun onQrScanned(raw: String) {
        // On success, the kind must be set to QR before scheduleResolve runs, because that method
        // reads the kind from state. The QR comment replaces the typed one only when it is
        // present.
        when (val parsed = QrCodec.parse(raw)) {
            is QrParseResult.Ok -> {
                newAttemptKey()

                _state.update {
                    it.copy(
                        kind = RecipientKind.QR,
                        recipientInput = raw,
                        comment = parsed.payload.comment ?: it.comment,
                        recipientError = null
                    )
                }

                // A scanned code needs no typing pause, so the lookup starts with no debounce.
                scheduleResolve(raw, 0L)
            }
            is QrParseResult.Error -> {
                _state.update { it.copy(recipientError = QrCodec.errorMessage(parsed.reason)) }
            }
        }
    }

    fun submit(confirmed: Boolean = false) {
        // The transfer is sent with the values from this moment, even if the user edits the form
        // while the request runs.
        val snapshot = _state.value

        if (snapshot.outboundLock != null) {
            emit(TransferEvent.Message("Переводы откроются ${formatDate(snapshot.outboundLock.unlocksAtIso)}"))
            return
        }

        if (!snapshot.canSubmit) return

        val amount = snapshot.amount

        // The comparison is strict: exactly 10000.00 goes straight through, while 10000.01 first
        // asks for confirmation. Calling submit again with confirmed = true skips this check.
        if (!confirmed && amount != null &&
            amount.compareTo(CONFIRM_THRESHOLD_KR) > 0
        ) {
            emit(TransferEvent.AskConfirmation)
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(submitting = true, error = null) }

            runCatching {
                // For a fixed-amount recipient, null is sent instead of the typed amount.
                repository.transfer(
                    snapshot.kind,
                    snapshot.recipientInput,
                    if (snapshot.amountIsFixed) null else amount,
                    snapshot.comment,
                    idempotencyKey
                )
            }.onSuccess { result ->
                _state.update {
                    it.copy(
                        balance = result.balanceAfter,
                        receipt = result,
                        amountInput = "",
                        comment = "",
                        submitting = false
                    )
                }

                // A fresh key after success keeps the next transfer from being treated as a repeat
                // of this one.
                idempotencyKey = UUID.randomUUID().toString()
                emit(TransferEvent.Success(result))
                // A refresh after success also updates tariffs and any lock state.
                refresh()
            }.onFailure { failure ->
                val api = ApiException.from(failure)

                // A lock reported by the server replaces the current one. A missing or non-numeric
                // days_left shows as 0 days. Any other error leaves the existing lock as it was.
                _state.update {
                    it.copy(
                        submitting = false,
                        error = api.message,
                        errorRetryable = api.isRetryable,
                        outboundLock = if (api.code == ApiException.OUTBOUND_LOCKED) {
                            OutboundLock(
                                api.details["unlocks_at"],
                                api.details["days_left"]?.toIntOrNull() ?: 0
                            )
                        } else {
                            it.outboundLock
                        }
                    )
                }
            }
        }
    }

    /**
     * Retry skips the amount confirmation and sends the current idempotency key again.
     */
    fun retry(): Unit = submit(confirmed = true)
    fun dismissError() = _state.update { it.copy(error = null) }
    fun dismissReceipt() = _state.update { it.copy(receipt = null) }

    private fun scheduleResolve(
        value: String,
        debounceMillis: Long = 450L
    ) {
        resolveJob?.cancel()

        val kind = _state.value.kind

        // Incomplete input clears any earlier match and makes no network call.
        if (!looksComplete(kind, value)) {
            _state.update {
                it.copy(
                    resolved = null,
                    resolving = false
                )
            }
            return
        }

        resolveJob = viewModelScope.launch {
            // The delay can be cancelled, so typing again within 450 ms cancels this job before
            // any request is sent.
            delay(debounceMillis)
            _state.update { it.copy(resolving = true, recipientError = null) }

            // runCatching also catches cancellation. ensureActive in onFailure rethrows it, so a
            // lookup that was replaced never writes an error.
            runCatching {
                repository.resolveRecipient(kind, value)
            }.onSuccess { resolved ->
                _state.update {
                    it.copy(
                        resolved = resolved,
                        resolving = false
                    )
                }
            }.onFailure { failure ->
                ensureActive()
                _state.update {
                    it.copy(
                        resolved = null,
                        resolving = false,
                        recipientError = ApiException.from(failure).message
                    )
                }
            }
        }
    }

    /**
     * The card branch has a side effect: at 16 or more digits, a failed Luhn check sets
     * recipientError. A phone needs at least 10 digits, and a QR string needs more than 20
     * characters.
     */
    private fun looksComplete(kind: RecipientKind, value: String): Boolean = when (kind) {
        RecipientKind.PHONE -> value.count(Char::isDigit) >= 10

        RecipientKind.CARD -> {
            value.count(Char::isDigit) >= 16 &&
                    Luhn.isValidCardNumber(value).also { valid ->
                        if (!valid) {
                            _state.update {
                                it.copy(recipientError = "Проверьте номер карты")
                            }
                        }
                    }
        }

        RecipientKind.QR -> value.length > 20
    }

    // Every edited attempt gets a fresh key; the key of a submit in flight is kept.
    private fun newAttemptKey() {
        if (!_state.value.submitting) {
            idempotencyKey = UUID.randomUUID().toString()
        }
    }

    private fun emit(event: TransferEvent) {
        // send suspends when the buffer is full, so it runs in a coroutine and the calling methods
        // never need to suspend.
        viewModelScope.launch { _events.send(event) }
    }

    private fun emitError(error: Throwable) {
        val api = ApiException.from(error)

        _state.update {
            it.copy(
                error = api.message,
                errorRetryable = api.isRetryable
            )
        }
    }

    companion object {
        /**
         * submit compares each amount against this threshold to decide whether to ask for
         * confirmation.
         */
        private val CONFIRM_THRESHOLD_KR: Money = Money.parse("10000.00")!!

        fun daysUntil(iso: String?): Int {
            val millis = parseIso(iso) ?: return 0
            val diff = millis - System.currentTimeMillis()
            // This rounds up to whole days. A gap of 1 ms gives 1 day, exactly 86 400 000 ms gives
            // 1, and 86 400 001 ms gives 2. Past or unparsable dates give 0.
            return if (diff <= 0) 0 else ((diff + 86_399_999) / 86_400_000).toInt()
        }

        fun formatDate(iso: String?): String {
            // Falls back to fixed text when the date is missing or cannot be parsed.
            val millis = parseIso(iso) ?: return "позже"

            return SimpleDateFormat(
                "d MMMM yyyy",
                Locale("ru")
            ).format(Date(millis))
        }

        private fun parseIso(iso: String?): Long? {
            if (iso.isNullOrBlank()) return null

            // Patterns are tried in order, with the offset-bearing one first. Patterns without an
            // offset are read in the device's default time zone.
            for (pattern in listOf(
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
            )) {
                runCatching {
                    // The return inside the inline runCatching leaves parseIso at the first
                    // successful parse. A ParseException is caught, and the loop goes on to the
                    // next pattern.
                    return SimpleDateFormat(pattern, Locale.US).parse(iso)?.time
                }
            }
            return null
        }
    }
}
