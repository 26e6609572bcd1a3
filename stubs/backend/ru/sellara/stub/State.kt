/*
 * Stand-in of the app's backend, for tests and local runs: the in-memory state (users, tokens,
 * operations, cards, QR codes, deposits, market, pawn, matches and bets, game rounds), its seed,
 * the money moves every handler goes through, and sign-in tokens.
 */
package ru.sellara.stub

import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject

/**
 * State keeps everything in memory in lists and maps, and its init block seeds two users with
 * balances, cards, market items and matches with odds. A single counter serves both nextId and the
 * Op sequence in move. move is where the handlers shown here change a balance, and each call
 * appends an Op. Access and refresh tokens are random hex keys in two private maps, tied by a
 * session family. A refresh issues a new pair, leaves the used token valid for 10 more seconds,
 * and revoke drops the whole family. User also carries the game limits and the seed pair the game
 * routes read.
 */
class User(
    val id: String,
    val accountId: String,
    val phone: String,
    val password: String,
    val displayName: String,
    val birthDate: String?,
) {
    var balance = ZERO
    var hold = ZERO
    var ageConfirmed = false
    var outboundLockedUntil: Instant? = null
    var freeTransfers = 0
    var spentDay: LocalDate = today()
    var spentToday = ZERO
    // Responsible gaming and the provably-fair seed pair.
    var singleStakeMax = BigDecimal("1000.00")
    var dailyLossMax = BigDecimal("5000.00")
    var selfExcludedUntil: Instant? = null
    var serverSeed = randomHex(32)
    var clientSeed = randomHex(8)
    var nonce = 0
    val revealed = mutableListOf<JsonObject>()

    /** "Анна Смирнова" → "Анна С.", as recipients are shown to others. */
    val shortName: String
        get() = displayName.trim().split(Regex("\\s+")).let { w ->
            if (w.size < 2) w[0] else "${w[0]} ${w[1].first()}."
        }

    val locked: Boolean get() = outboundLockedUntil?.isAfter(now()) == true
}

class Op(
    val seq: Long, val txId: String, val userId: String, val type: String, val direction: String,
    val amount: BigDecimal, val fee: BigDecimal, val title: String, val comment: String?, val at: Instant,
)

class Card(
    val id: Long, val userId: String, val pan: String, val cvc: String, val expMonth: Int, val expYear: Int,
    val holder: String, val design: String, val isDefault: Boolean, var status: String = "active",
) {
    val masked: String get() = "${pan.take(4)} •••• •••• ${pan.takeLast(4)}"
}

class Qr(
    val id: String, val payee: User, val amount: BigDecimal?, val comment: String?,
    val singleUse: Boolean, val expiresAt: Instant, val payload: String, var paidBy: String? = null,
)

class Product(
    val code: String, val title: String, val rate: BigDecimal, val termDays: Int,
    val min: BigDecimal, val max: BigDecimal?, val penaltyPercent: BigDecimal,
)

class Deposit(
    val id: String, val userId: String, val product: Product, val principal: BigDecimal,
    val openedAt: Instant, var status: String = "active",
) {
    val maturesOn: LocalDate get() = openedAt.atZone(java.time.ZoneOffset.UTC).toLocalDate().plusDays(product.termDays.toLong())

    /** Interest of every started day since opening, up to the term: rate per year / 365. */
    fun accrued(): BigDecimal {
        val opened = openedAt.atZone(java.time.ZoneOffset.UTC).toLocalDate()
        val days = (ChronoUnit.DAYS.between(opened, today()) + 1).coerceAtMost(product.termDays.toLong())
        return principal.multiply(product.rate).multiply(BigDecimal(days))
            .divide(BigDecimal(36500), 2, java.math.RoundingMode.HALF_UP)
    }
}

class MarketItem(
    val id: String, val seller: User, val title: String, val description: String, val price: BigDecimal,
    val kind: String, val category: String, var available: Int, val deliveryHours: Int,
)

class Order(
    val id: String, val item: MarketItem, val buyer: User, val amount: BigDecimal, val fee: BigDecimal,
    val at: Instant, var status: String = "held",
)

class Photo(val bytes: ByteArray, val contentType: String, val width: Int, val height: Int)

class PawnItem(
    val id: String, val userId: String, val title: String, val description: String, val category: String,
    val photoUrl: String?, val declared: BigDecimal, var status: String = "submitted",
) {
    var appraised: BigDecimal? = null
    var offer: BigDecimal? = null
    var note: String? = null
    var loanId: String? = null
}

class Loan(
    val id: String, val userId: String, val item: PawnItem, val principal: BigDecimal, val interest: BigDecimal,
    val rate: BigDecimal, val dueOn: LocalDate, var status: String = "active",
)

class Odds(val id: Long, val match: Match, val market: String, val outcome: String, val line: BigDecimal, var price: BigDecimal)

class Match(val id: String, val home: String, val away: String) {
    val odds = mutableListOf<Odds>()
    val label: String get() = "$home — $away"
}

class Bet(
    val id: String, val userId: String, val odds: Odds, val stake: BigDecimal, val price: BigDecimal,
    val at: Instant, var status: String = "placed",
)

class Hand(val cards: MutableList<Int>, var stake: BigDecimal, var status: String = "active", val split: Boolean = false)

/** A game round; a blackjack round also keeps its shoe, dealer cards and hands while it is open. */
class Round(
    val id: String, val user: User, val game: String, val at: Instant,
    val seedHash: String, val clientSeed: String, val nonce: Int,
) {
    var stake = ZERO
    var payout = ZERO
    var status = "active"
    var result: JsonObject? = null
    var deck: List<Int> = emptyList()
    var drawn = 0
    val dealer = mutableListOf<Int>()
    val hands = mutableListOf<Hand>()
    var active = 0

    fun draw(): Int = deck[drawn++]
    val fair: JsonObject get() = obj("server_seed_hash" to seedHash, "client_seed" to clientSeed, "nonce" to nonce)
}

private class Access(val userId: String, val family: String, val expiresAt: Instant)
private class Refresh(val userId: String, val family: String, val expiresAt: Instant) {
    var replacedAt: Instant? = null
}

class State {
    val users = mutableListOf<User>()
    val idempotent = HashMap<String, Pair<Int, Any>>()
    val ops = mutableListOf<Op>()
    val cards = mutableListOf<Card>()
    val qrs = HashMap<String, Qr>()
    val deposits = mutableListOf<Deposit>()
    val items = mutableListOf<MarketItem>()
    val orders = mutableListOf<Order>()
    val photos = HashMap<String, Photo>()
    val pawnItems = mutableListOf<PawnItem>()
    val loans = mutableListOf<Loan>()
    val matches = mutableListOf<Match>()
    val bets = mutableListOf<Bet>()
    val rounds = mutableListOf<Round>()
    val products = listOf(
        Product("flex", "Гибкий", BigDecimal("8.00"), 30, BigDecimal("1000.00"), null, ZERO),
        Product("classic", "Классический", BigDecimal("12.00"), 90, BigDecimal("5000.00"), BigDecimal("1000000.00"), BigDecimal("50.00")),
        Product("max", "Максимальный", BigDecimal("16.00"), 365, BigDecimal("30000.00"), null, BigDecimal("100.00")),
    )
    private val access = HashMap<String, Access>()
    private val refresh = HashMap<String, Refresh>()
    private var counter = 0L

    fun nextId(prefix: String) = prefix + (++counter)
    fun user(id: String) = users.first { it.id == id }

    init {
        val anna = addUser("+79000000001", "password1", "Анна Смирнова", null)
        val boris = addUser("+79000000002", "password2", "Борис Петров", null)
        move(anna, BigDecimal("50000.00"), "in", "topup", "Пополнение счёта")
        move(boris, BigDecimal("20000.00"), "in", "topup", "Пополнение счёта")
        issueCard(anna, "default", "220070000000001")
        issueCard(boris, "default", "220070000000002")
        listOf(
            Triple(boris, "Логотип для канала", "Векторный логотип и три варианта цвета; правки включены") to listOf("1500.00", "service", "design", "5", "48"),
            Triple(boris, "Перевод текста EN→RU", "До 5 страниц делового или технического текста") to listOf("800.00", "service", "texts", "10", "24"),
            Triple(boris, "Ключ игры «Звёздный путь»", "Цифровой ключ активации, приходит сообщением") to listOf("350.00", "digital", "games", "3", "1"),
            Triple(anna, "Консультация по Excel", "Час созвона: сводные таблицы, формулы, макросы") to listOf("1200.00", "service", "education", "2", "24"),
            Triple(anna, "Набор иконок", "120 иконок в SVG и PNG для приложений и сайтов") to listOf("500.00", "digital", "design", "20", "1"),
        ).forEach { (who, v) ->
            items += MarketItem(nextId("item"), who.first, who.second, who.third, BigDecimal(v[0]), v[1], v[2], v[3].toInt(), v[4].toInt())
        }
        var oddsId = 100L
        listOf(
            Triple("Спартак", "ЦСКА", listOf("1x2/home/0/2.10", "1x2/draw/0/3.40", "1x2/away/0/3.20", "total/over/2.5/1.85", "total/under/2.5/1.95")),
            Triple("Зенит", "Локомотив", listOf("1x2/home/0/1.75", "1x2/draw/0/3.80", "1x2/away/0/4.50", "btts/yes/0/1.90", "btts/no/0/1.85")),
            Triple("Динамо", "Краснодар", listOf("1x2/home/0/2.60", "1x2/draw/0/3.20", "1x2/away/0/2.70")),
        ).forEach { (home, away, lines) ->
            val match = Match(nextId("match"), home, away)
            lines.map { it.split('/') }.forEach { (market, outcome, line, price) ->
                match.odds += Odds(++oddsId, match, market, outcome, BigDecimal(line).setScale(2), BigDecimal(price))
            }
            matches += match
        }
    }

    fun addUser(phone: String, password: String, displayName: String, birthDate: String?): User {
        val n = users.size + 1
        return User("u$n", "KR%08d".format(n), phone, password, displayName, birthDate).also { users += it }
    }

    /** Records an operation and moves the balance: in adds amount, out takes amount plus fee. */
    fun move(
        u: User, amount: BigDecimal, direction: String, type: String, title: String,
        comment: String? = null, fee: BigDecimal = ZERO, tx: String = nextId("tx"),
    ): String {
        u.balance = if (direction == "in") u.balance + amount else u.balance - amount - fee
        ops += Op(++counter, tx, u.id, type, direction, amount, fee, title, comment, now())
        return tx
    }

    fun requireFunds(u: User, need: BigDecimal) {
        if (u.balance < need) throw ApiError(
            422, "insufficient_funds", "Недостаточно средств: нужно ${fmt(need)}, доступно ${fmt(u.balance)}",
            mapOf("required" to need.m(), "balance" to u.balance.m()),
        )
    }

    /** Issues a card; [base] gives its first 15 digits (seeded cards), else they are random. */
    fun issueCard(u: User, design: String, base: String? = null): Card {
        var digits = base ?: ""
        while (digits.isEmpty() || cards.any { it.pan.startsWith(digits) }) digits = "220070" + "%09d".format(random.nextInt(1_000_000_000))
        val pan = digits + luhnDigit(digits)
        val exp = today().plusYears(4)
        val first = cards.none { it.userId == u.id }
        return Card(cards.size + 1L, u.id, pan, "%03d".format(random.nextInt(1000)), exp.monthValue, exp.year,
            translit(u.displayName).uppercase(), design, first).also { cards += it }
    }

    // ---- Tokens ----

    fun issueTokens(u: User, family: String = nextId("session")): JsonObject {
        val ttl = System.getProperty("sellara.stub.token_ttl_ms")?.toLongOrNull() ?: 15 * 60_000L
        val refreshTtl = System.getProperty("sellara.stub.refresh_ttl_ms")?.toLongOrNull() ?: 30 * 86_400_000L
        val at = "at_" + randomHex(16)
        val rt = "rt_" + randomHex(16)
        access[at] = Access(u.id, family, now().plusMillis(ttl))
        refresh[rt] = Refresh(u.id, family, now().plusMillis(refreshTtl))
        return obj("access_token" to at, "refresh_token" to rt)
    }

    fun authenticate(header: String?): User {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: throw ApiError(401, "unauthorized", "Войдите в приложение")
        val a = access[token] ?: throw ApiError(401, "unauthorized", "Сессия недействительна, войдите снова")
        if (!a.expiresAt.isAfter(now())) throw ApiError(401, "unauthorized", "Сессия истекла")
        return user(a.userId)
    }

    /**
     * A new pair for a live refresh token. The used token still works for 10 seconds, so calls
     * that refresh at once with the same token all get through; after that it is refused.
     */
    fun refreshTokens(token: String): JsonObject {
        val r = refresh[token]
        val t = now()
        if (r == null || !r.expiresAt.isAfter(t) || r.replacedAt?.plusSeconds(10)?.isBefore(t) == true) {
            throw ApiError(401, "unauthorized", "Сессия истекла, войдите снова")
        }
        if (r.replacedAt == null) r.replacedAt = t
        return issueTokens(user(r.userId), r.family)
    }

    /** Logout: every token of the refresh token's sign-in stops working. */
    fun revoke(token: String) {
        val family = refresh[token]?.family ?: return
        refresh.values.removeIf { it.family == family }
        access.values.removeIf { it.family == family }
    }
}

// ---- Helpers ----

val random = SecureRandom()

fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).hex()
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).hex()
fun hmac(key: String, message: String): ByteArray =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }.doFinal(message.toByteArray())

/** The check digit that makes [base] + digit pass Luhn. */
fun luhnDigit(base: String): Int {
    var sum = 0
    base.reversed().forEachIndexed { i, c ->
        var d = c - '0'
        if (i % 2 == 0) { d *= 2; if (d > 9) d -= 9 }
        sum += d
    }
    return (10 - sum % 10) % 10
}

private val LATIN = mapOf(
    'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e", 'ж' to "zh", 'з' to "z",
    'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r",
    'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch",
    'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
)

/** Card holder names are Latin: "Анна Смирнова" → "anna smirnova". */
fun translit(text: String): String = text.lowercase().map { LATIN[it] ?: it.toString() }.joinToString("")
