/*
 * Checks the transfer rules without any screen: the fee and total from a fixed tariff, which
 * blocker stops a send, the shortage hint, the Luhn checks and the reasons QrCodec gives. Each
 * blocker case copies one valid base state with a single field broken, then expects that blocker
 * and canSubmit false.
 */
package ru.sellara.app.ui.transfer

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.sellara.app.data.repo.Recipient
import ru.sellara.app.data.repo.Tariffs
import ru.sellara.app.domain.Luhn
import ru.sellara.app.domain.Money
import ru.sellara.app.domain.QrCodec
import ru.sellara.app.domain.QrParseResult
import ru.sellara.app.domain.QrParseResult.Reason

/** Rules under jobs 7–10: TransferUiState's blockers and fee, Luhn, QrCodec's reasons. */
class TransferRulesTest {
    private fun kr(v: String) = Money.parse(v)!!
    /**
     * The fee is 1.00 percent, kept between 10 and 300, with no free transfers left. 3500 passes
     * the 3000 here, and 3500 already spent plus 1000 passes the 4000.
     */
    private val tariffs = Tariffs(BigDecimal("1.00"), kr("10"), kr("300"), 0, kr("3000"), kr("4000"), kr("0"), false, null)
    private val base = TransferUiState(
        recipientInput = "+79000000002", resolved = Recipient("Борис П.", null, null, null),
        amountInput = "1000", balance = kr("5000"), tariffs = tariffs,
    )

    @Test
    fun blockersAndFee() {
        assertNull(base.blocker)
        // 1 percent of 1000 is 10.
        assertEquals(kr("10"), base.fee)
        assertEquals(kr("1010"), base.total)
        // 1 percent of 100 is 1, raised to the minimum of 10; 50 percent of 2900 is 1450, cut to
        // 300.
        assertEquals(kr("10"), base.copy(amountInput = "100").fee)
        assertEquals(kr("300"), base.copy(amountInput = "2900", tariffs = tariffs.copy(feePercent = BigDecimal(50))).fee)
        // A free transfer left makes the fee zero.
        assertEquals(Money.ZERO, base.copy(tariffs = tariffs.copy(freeTransfersLeft = 1)).fee)
        // A recipient with a fixed amount of 200 needs no amount input; the total is 200 plus the
        // minimum fee.
        val fixed = base.copy(amountInput = "", resolved = Recipient("Борис П.", null, kr("200"), null))
        assertNull(fixed.blocker)
        assertEquals(kr("210"), fixed.total)
        mapOf(
            base.copy(submitting = true) to TransferBlocker.IN_PROGRESS,
            base.copy(outboundLock = OutboundLock(null, 2)) to TransferBlocker.OUTBOUND_LOCKED,
            base.copy(recipientInput = "") to TransferBlocker.RECIPIENT_EMPTY,
            base.copy(resolved = null) to TransferBlocker.RECIPIENT_UNRESOLVED,
            base.copy(amountInput = "") to TransferBlocker.AMOUNT_EMPTY,
            base.copy(amountInput = "0") to TransferBlocker.AMOUNT_NOT_POSITIVE,
            base.copy(amountInput = "4995") to TransferBlocker.AMOUNT_OVER_BALANCE,
            base.copy(amountInput = "3500", balance = kr("9000")) to TransferBlocker.AMOUNT_OVER_LIMIT,
            base.copy(tariffs = tariffs.copy(dailySpent = kr("3500"))) to TransferBlocker.AMOUNT_OVER_DAILY,
        ).forEach { (state, blocker) ->
            assertEquals(blocker, state.blocker)
            assertFalse(state.canSubmit)
        }
        // 4995 plus a fee of 49.95 is 5044.95, which is 44.95 over the 5000 balance.
        assertEquals("Не хватает ${kr("44.95").format()}", base.copy(amountInput = "4995").amountHint)
    }

    @Test
    fun luhn() {
        // Spaces in the card number are accepted.
        assertTrue(Luhn.isValidCardNumber("2200 7000 0000 0017"))
        assertFalse(Luhn.isValidCardNumber("2200700000000018"))
        // Twelve zeros pass the bare checksum but not the card check, so a card number needs more
        // than the checksum.
        assertTrue(Luhn.isValid("000000000000"))
        assertFalse(Luhn.isValidCardNumber("000000000000"))
        // A lone zero is refused.
        assertFalse(Luhn.isValid("0"))
    }

    @Test
    fun qrCodecReasons() {
        // Parses at time 100 and gives the error's reason, or null when parsing succeeds.
        fun reason(raw: String) = (QrCodec.parse(raw, nowSeconds = 100) as? QrParseResult.Error)?.reason
        assertEquals(Reason.NOT_JSON, reason("https://example.com/pay"))
        assertEquals(Reason.FOREIGN_CODE, reason("""{"t":"other.pay","id":"1","acc":"KR1"}"""))
        assertEquals(Reason.VERSION_TOO_NEW, reason("""{"v":2,"t":"kr.pay","id":"1","acc":"KR1"}"""))
        assertEquals(Reason.EXPIRED, reason("""{"t":"kr.pay","id":"1","acc":"KR1","exp":99}"""))
        // An expiry equal to nowSeconds is still accepted, whereas 99 counted as expired above; no
        // v field is needed.
        val ok = QrCodec.parse("""{"t":"kr.pay","id":"1","acc":"KR1","amt":"120.00","exp":100}""", nowSeconds = 100)
        assertEquals(kr("120"), (ok as QrParseResult.Ok).payload.money)
    }
}
