package ru.sellara.app.domain

/**
 * Валидация номера карты по алгоритму Луна: только формат, можно подсветить
 * ошибку набора.
 */
object Luhn {
    /** Контрольная сумма Луна. Только формат, без BIN-чеков. */
    fun isValid(pan: String): Boolean {
        val digits = pan.filter(Char::isDigit)
        // Fewer than two digits is rejected, so "0" fails.
        if (digits.length < 2) return false
        var sum = 0
        var alt = false
        // Walks from the rightmost digit, so the check digit itself is never doubled.
        for (i in digits.indices.reversed()) {
            var d = digits[i] - '0'
            if (alt) {
                d *= 2
                // A doubled digit over 9 minus 9 equals its digit sum: 8*2=16, then 7.
                if (d > 9) d -= 9
            }
            sum += d
            alt = !alt
        }
        return sum % 10 == 0
    }

    /** Карта целиком: длина 13–19 + Luhn. */
    fun isValidCardNumber(pan: String): Boolean {
        val digits = pan.filter(Char::isDigit)
        return digits.length in 13..19 && isValid(digits)
    }

    fun format(pan: String): String =
        pan.filter(Char::isDigit).chunked(4).joinToString(" ")
}
