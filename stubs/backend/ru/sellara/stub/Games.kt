/*
 * Stand-in of the app's backend, for tests and local runs: the games' endpoints of ApiService —
 * catalogue, European roulette, blackjack, provably-fair seeds, history and responsible-gaming
 * limits.
 *
 * Provably fair: server_seed_hash = SHA-256 of the server seed's text (hex), committed before any
 * round is played with it. A roulette pocket is the first 4 bytes of
 * HMAC-SHA256(key = server seed, "client_seed:nonce") as an unsigned number, mod 37. A blackjack
 * shoe (six decks, codes 0..311; rank code % 13 with 0 = ace, suit (code % 52) / 13, as the app
 * draws them) is a Fisher–Yates shuffle from i = 311 down to 1, j = next number mod (i + 1), where
 * the numbers are the 4-byte groups of HMAC-SHA256(server seed, "client_seed:nonce:block") for
 * block = 0, 1, 2... The nonce is the round's number under the current seed pair.
 */
package ru.sellara.stub

import java.math.BigDecimal
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Routes map the game endpoints to handlers that work on the shared State and the signed-in user.
 * A roulette spin validates up to 12 bets and passes their total through checkStake. It then opens
 * a Round that takes the user's current nonce, derives the pocket by HMAC and books the stake and
 * any win at once. A blackjack deal shuffles a shoe for the round and leaves it active. Each act
 * call then moves the active hand on, until finish draws for the dealer and pays every hand. Seed
 * rotation and client-seed changes are refused while a blackjack round is open.
 */
private val MIN_STAKE = BigDecimal("10.00")
private val MAX_STAKE = BigDecimal("5000.00")
private val RED = setOf(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36)

fun State.gameRoutes(): List<Route> = listOf(
    Route("GET", "games") { catalog(it.me) },
    Route("GET", "games/fair") { fairness(it.me) },
    Route("GET", "games/limits") { limits(it.me) },
    Route("POST", "games/limits") { updateLimits(it) },
    Route("POST", "games/self-exclude") { selfExclude(it) },
    Route("GET", "games/history") { r ->
        val limit = (r.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        page(rounds.filter { it.user.id == r.me.id }.reversed().take(limit).map(::roundJson))
    },
    Route("POST", "games/roulette/spin") { spin(it) },
    Route("POST", "games/fair/rotate") { rotate(it) },
    Route("POST", "games/fair/client-seed") { setClientSeed(it) },
    Route("POST", "games/blackjack") { deal(it) },
    Route("POST", "games/blackjack/{id}/act") { act(it) },
)

private fun State.catalog(u: User) = obj(
    "enabled" to true,
    "games" to listOf(
        obj("code" to "roulette", "title" to "Рулетка", "note" to "Европейская, один зеро", "max_bets" to 12),
        obj("code" to "blackjack", "title" to "Блэкджек", "note" to "Шесть колод, блэкджек платит 3:2", "max_bets" to 1),
    ),
    "min_stake" to MIN_STAKE, "max_stake" to MAX_STAKE,
    "limits" to limits(u), "fairness" to fairness(u),
    "active_round" to activeRound(u)?.let(::tableJson),
)

// ---- Limits ----

/** Today's net loss in games: stakes less payouts of today's rounds, open hands' stakes included. */
private fun State.lostToday(u: User): BigDecimal =
    rounds.filter { it.user.id == u.id && it.at.isAfter(today().atStartOfDay(java.time.ZoneOffset.UTC).toInstant()) }
        .fold(ZERO) { sum, r -> sum + r.stake - r.payout }.max(ZERO)

private fun State.limits(u: User) = obj(
    "single_stake_max" to u.singleStakeMax, "daily_loss_max" to u.dailyLossMax, "lost_today" to lostToday(u),
    "self_excluded_until" to u.selfExcludedUntil?.takeIf { it.isAfter(now()) }?.let(::iso),
)

/** Limits can only be tightened; a blank or absent value keeps the limit as it is. */
private fun State.updateLimits(r: Req): JsonObject {
    val me = r.me
    fun tightened(key: String, current: BigDecimal, label: String): BigDecimal {
        val raw = r.str(key)?.takeIf { it.isNotBlank() } ?: return current
        val v = money(raw) ?: throw ApiError(400, "validation", "$label: неверная сумма")
        if (v.signum() <= 0) throw ApiError(400, "validation", "$label должен быть больше нуля")
        if (v > current) throw ApiError(400, "limit_raise", "$label можно только уменьшить, сейчас ${fmt(current)}")
        return v
    }
    val single = tightened("single_stake_max", me.singleStakeMax, "Лимит ставки")
    val daily = tightened("daily_loss_max", me.dailyLossMax, "Лимит проигрыша за день")
    me.singleStakeMax = single
    me.dailyLossMax = daily
    return limits(me)
}

private fun State.selfExclude(r: Req): JsonObject {
    val me = r.me
    val days = r.str("days")?.toIntOrNull()?.takeIf { it in 1..3650 }
        ?: throw ApiError(400, "validation", "Укажите срок от 1 до 3650 дней")
    val until = now().plus(days.toLong(), ChronoUnit.DAYS)
    me.selfExcludedUntil = listOfNotNull(me.selfExcludedUntil, until).max()
    return limits(me)
}

/** Everything a stake must pass; [opening] stakes also meet the minimum and the single-stake limit. */
private fun State.checkStake(u: User, stake: BigDecimal, opening: Boolean) {
    requirePlayable(u, "Игры")
    if (opening && stake < MIN_STAKE) throw ApiError(400, "validation", "Минимальная ставка — ${fmt(MIN_STAKE)}")
    if (opening && stake > u.singleStakeMax) throw ApiError(
        422, "limit_exceeded", "Ставка больше вашего лимита ${fmt(u.singleStakeMax)}",
        mapOf("single_stake_max" to u.singleStakeMax.m()),
    )
    val left = (u.dailyLossMax - lostToday(u)).max(ZERO)
    if (stake > left) throw ApiError(
        422, "limit_exceeded", "Дневной лимит проигрыша: можно поставить ещё ${fmt(left)}",
        mapOf("daily_loss_max" to u.dailyLossMax.m(), "lost_today" to lostToday(u).m()),
    )
    requireFunds(u, stake)
}

// ---- Fairness ----

private fun fairness(u: User) = obj(
    "server_seed_hash" to sha256(u.serverSeed), "client_seed" to u.clientSeed, "nonce" to u.nonce,
    "revealed" to u.revealed.take(10),
)

private fun newSeed(raw: String?): String {
    val seed = raw?.trim().orEmpty()
    if (seed.isEmpty() || seed.length > 64) throw ApiError(400, "validation", "Клиентский сид — от 1 до 64 символов")
    return seed
}

private fun State.requireNoOpenHand(u: User) {
    if (activeRound(u) != null) throw ApiError(409, "round_active", "Доиграйте раздачу, чтобы сменить сид")
}

/** Reveals the server seed in use and commits to a new one; the client seed may change with it. */
private fun State.rotate(r: Req): JsonObject {
    val me = r.me
    requireNoOpenHand(me)
    val revealed = obj(
        "server_seed" to me.serverSeed, "server_seed_hash" to sha256(me.serverSeed), "client_seed" to me.clientSeed,
        "rounds" to me.nonce, "revealed_at" to iso(now()),
    )
    me.revealed.add(0, revealed)
    r.str("client_seed")?.takeIf { it.isNotBlank() }?.let { me.clientSeed = newSeed(it) }
    me.serverSeed = randomHex(32)
    me.nonce = 0
    return obj("revealed" to revealed, "active" to obj("server_seed_hash" to sha256(me.serverSeed), "client_seed" to me.clientSeed, "nonce" to 0))
}

private fun State.setClientSeed(r: Req): JsonObject {
    val me = r.me
    val seed = newSeed(r.str("client_seed"))
    requireNoOpenHand(me)
    me.clientSeed = seed
    return fairness(me)
}

private fun State.newRound(u: User, game: String) =
    Round(nextId("round"), u, game, now(), sha256(u.serverSeed), u.clientSeed, u.nonce++).also { rounds += it }

private fun roundJson(r: Round) = obj(
    "round_id" to r.id, "game" to r.game, "status" to r.status, "stake" to r.stake, "payout" to r.payout,
    "net" to r.payout - r.stake, "result" to r.result, "fair" to r.fair, "created_at" to iso(r.at),
)

private fun settledStatus(stake: BigDecimal, payout: BigDecimal) = when (payout.compareTo(stake)) {
    1 -> "won"
    0 -> "push"
    else -> "lost"
}

// ---- Roulette ----

private fun pocket(serverSeed: String, clientSeed: String, nonce: Int): Int {
    val h = hmac(serverSeed, "$clientSeed:$nonce")
    val n = (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (h[i].toLong() and 0xff) }
    return (n % 37).toInt()
}

private fun colorOf(pocket: Int) = when (pocket) {
    0 -> "green"
    in RED -> "red"
    else -> "black"
}

/** What a bet returns per unit staked when [pocket] falls (stake included), or 0 when it loses; null for an unknown bet. */
private fun multiplier(type: String, value: String, pocket: Int): Int? {
    val n = value.toIntOrNull()
    val (valid, wins, pays) = when (type) {
        "straight" -> Triple(n in 0..36, n == pocket, 36)
        "column" -> Triple(n in 1..3, pocket != 0 && (pocket - 1) % 3 + 1 == n, 3)
        "dozen" -> Triple(n in 1..3, pocket != 0 && (pocket - 1) / 12 + 1 == n, 3)
        "range" -> Triple(value == "low" || value == "high", if (value == "low") pocket in 1..18 else pocket in 19..36, 2)
        "parity" -> Triple(value == "even" || value == "odd", pocket != 0 && (pocket % 2 == 0) == (value == "even"), 2)
        "color" -> Triple(value == "red" || value == "black", colorOf(pocket) == value, 2)
        else -> Triple(false, false, 0)
    }
    return if (!valid) null else if (wins) pays else 0
}

private fun State.spin(r: Req): JsonObject {
    val me = r.me
    val bets = (r.body["bets"] as? JsonArray).orEmpty().map { it as? JsonObject ?: JsonObject(emptyMap()) }
    if (bets.isEmpty()) throw ApiError(400, "validation", "Сделайте ставку")
    if (bets.size > 12) throw ApiError(400, "validation", "Не больше 12 ставок за спин")
    val parsed = bets.map { b ->
        val type = b["type"].text().orEmpty()
        val value = b["value"].text().orEmpty()
        val amount = money(b["amount"].text())?.takeIf { it.signum() > 0 }
            ?: throw ApiError(400, "validation", "Сумма ставки должна быть больше нуля")
        if (multiplier(type, value, 0) == null) throw ApiError(400, "invalid_bet", "Такой ставки нет: $type $value")
        Triple(type, value, amount)
    }
    val stake = parsed.fold(ZERO) { sum, b -> sum + b.third }
    checkStake(me, stake, opening = true)
    val round = newRound(me, "roulette")
    val pocket = pocket(me.serverSeed, round.clientSeed, round.nonce)
    val lines = parsed.map { (type, value, amount) ->
        val payout = amount.multiply(BigDecimal(multiplier(type, value, pocket)!!))
        obj("type" to type, "value" to value, "amount" to amount, "won" to (payout.signum() > 0), "payout" to payout)
    }
    val payout = parsed.fold(ZERO) { sum, (type, value, amount) -> sum + amount.multiply(BigDecimal(multiplier(type, value, pocket)!!)) }
    move(me, stake, "out", "game_stake", "Рулетка: ставка")
    if (payout.signum() > 0) move(me, payout, "in", "game_win", "Рулетка: выигрыш")
    round.stake = stake
    round.payout = payout
    round.status = settledStatus(stake, payout)
    round.result = obj("pocket" to pocket, "color" to colorOf(pocket), "lines" to lines)
    return obj(
        "round_id" to round.id, "pocket" to pocket, "color" to colorOf(pocket), "stake" to stake, "payout" to payout,
        "net" to payout - stake, "lines" to lines, "balance_after" to me.balance, "fair" to round.fair,
    )
}

// ---- Blackjack ----

private fun cardValue(code: Int) = when (val rank = code % 13) {
    0 -> 1
    in 1..8 -> rank + 1
    else -> 10
}

/** Total and softness: one ace counts 11 when that does not bust. */
private fun total(cards: List<Int>): Pair<Int, Boolean> {
    val hard = cards.sumOf(::cardValue)
    return if (cards.any { it % 13 == 0 } && hard + 10 <= 21) hard + 10 to true else hard to false
}

private fun natural(cards: List<Int>) = cards.size == 2 && total(cards).first == 21

private fun shoe(serverSeed: String, clientSeed: String, nonce: Int): List<Int> {
    val deck = (0 until 312).toMutableList()
    var block = 0
    var bytes = ByteArray(0)
    var pos = 0
    fun next(): Long {
        if (pos + 4 > bytes.size) { bytes = hmac(serverSeed, "$clientSeed:$nonce:${block++}"); pos = 0 }
        return (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (bytes[pos + i].toLong() and 0xff) }.also { pos += 4 }
    }
    for (i in deck.size - 1 downTo 1) {
        val j = (next() % (i + 1)).toInt()
        deck[i] = deck[j].also { deck[j] = deck[i] }
    }
    return deck
}

private fun State.activeRound(u: User) = rounds.lastOrNull { it.user.id == u.id && it.game == "blackjack" && it.status == "active" }

private fun actions(round: Round): List<String> {
    if (round.status != "active") return emptyList()
    val hand = round.hands[round.active]
    val affordable = round.user.balance >= hand.stake
    return listOfNotNull(
        "hit", "stand",
        "double".takeIf { hand.cards.size == 2 && affordable },
        "split".takeIf {
            round.hands.size == 1 && hand.cards.size == 2 && cardValue(hand.cards[0]) == cardValue(hand.cards[1]) && affordable
        },
    )
}

/** The table as the player sees it: while the hand is open the dealer shows one card. */
private fun tableJson(round: Round): JsonObject {
    val open = round.status == "active"
    val dealer = if (open) round.dealer.take(1) else round.dealer.toList()
    return obj(
        "round_id" to round.id, "status" to round.status, "stake" to round.stake, "payout" to round.payout,
        "table" to obj(
            "dealer" to dealer, "dealer_total" to total(dealer).first, "dealer_hidden" to open,
            "hands" to round.hands.map { h ->
                val (sum, soft) = total(h.cards)
                obj("cards" to h.cards.toList(), "total" to sum, "soft" to soft, "stake" to h.stake, "status" to h.status, "split" to h.split)
            },
            "active" to if (open) round.active else -1,
            "actions" to actions(round),
        ),
        "result" to round.result, "balance_after" to round.user.balance, "fair" to round.fair,
    )
}

private fun State.deal(r: Req): JsonObject {
    val me = r.me
    if (activeRound(me) != null) throw ApiError(409, "round_active", "Доиграйте начатую раздачу")
    val stake = money(r.str("stake")) ?: throw ApiError(400, "validation", "Укажите ставку")
    checkStake(me, stake, opening = true)
    val round = newRound(me, "blackjack")
    round.deck = shoe(me.serverSeed, round.clientSeed, round.nonce)
    move(me, stake, "out", "game_stake", "Блэкджек: ставка")
    round.stake = stake
    val first = round.draw()
    round.dealer += round.draw()
    val hand = Hand(mutableListOf(first, round.draw()), stake)
    round.dealer += round.draw()
    round.hands += hand
    if (natural(hand.cards)) hand.status = "blackjack"
    if (natural(hand.cards) || natural(round.dealer)) finish(round)
    return tableJson(round)
}

private fun State.act(r: Req): JsonObject {
    val me = r.me
    val round = rounds.firstOrNull { it.id == r.param("id") && it.user.id == me.id && it.game == "blackjack" }
        ?: throw ApiError(404, "not_found", "Раздача не найдена")
    if (round.status != "active") throw ApiError(409, "round_finished", "Раздача уже закончена")
    val action = r.str("action").orEmpty()
    if (action !in actions(round)) throw ApiError(409, "action_not_allowed", "Сейчас это действие недоступно")
    val hand = round.hands[round.active]
    when (action) {
        "hit" -> {
            hand.cards += round.draw()
            val sum = total(hand.cards).first
            if (sum > 21) hand.status = "bust" else if (sum == 21) hand.status = "stand"
        }
        "stand" -> hand.status = "stand"
        "double" -> {
            checkStake(me, hand.stake, opening = false)
            move(me, hand.stake, "out", "game_stake", "Блэкджек: удвоение")
            round.stake += hand.stake
            hand.stake += hand.stake
            hand.cards += round.draw()
            hand.status = if (total(hand.cards).first > 21) "bust" else "double"
        }
        "split" -> {
            checkStake(me, hand.stake, opening = false)
            move(me, hand.stake, "out", "game_stake", "Блэкджек: сплит")
            round.stake += hand.stake
            val aces = hand.cards[0] % 13 == 0
            round.hands.clear()
            hand.cards.forEach { card ->
                // Split aces take one card each and stand; any other split hand stands on 21.
                val split = Hand(mutableListOf(card, round.draw()), hand.stake, split = true)
                if (aces || total(split.cards).first == 21) split.status = "stand"
                round.hands += split
            }
        }
    }
    val next = round.hands.indexOfFirst { it.status == "active" }
    if (next >= 0) round.active = next else finish(round)
    return tableJson(round)
}

/** Dealer draws to 17 (stands on soft 17) if a hand is still in play, then every hand is paid. */
private fun State.finish(round: Round) {
    val dealerNatural = natural(round.dealer)
    if (!dealerNatural && round.hands.any { it.status == "stand" || it.status == "double" }) {
        while (total(round.dealer).first < 17) round.dealer += round.draw()
    }
    val dealerTotal = total(round.dealer).first
    val dealerBust = dealerTotal > 21
    val results = round.hands.mapIndexed { i, h ->
        val sum = total(h.cards).first
        val (outcome, times) = when {
            h.status == "bust" -> "bust" to "0"
            h.status == "blackjack" -> if (dealerNatural) "push" to "1" else "blackjack" to "2.5"
            dealerNatural -> "lose" to "0"
            dealerBust || sum > dealerTotal -> "win" to "2"
            sum == dealerTotal -> "push" to "1"
            else -> "lose" to "0"
        }
        val payout = h.stake.multiply(BigDecimal(times)).setScale(2, java.math.RoundingMode.HALF_UP)
        obj("hand" to i, "total" to sum, "stake" to h.stake, "outcome" to outcome, "payout" to payout) to payout
    }
    val payout = results.fold(ZERO) { sum, (_, p) -> sum + p }
    if (payout.signum() > 0) {
        move(round.user, payout, "in", "game_win", if (payout > round.stake) "Блэкджек: выигрыш" else "Блэкджек: возврат ставки")
    }
    round.payout = payout
    round.status = settledStatus(round.stake, payout)
    round.active = -1
    round.result = obj("dealer_total" to dealerTotal, "dealer_bust" to dealerBust, "hands" to results.map { it.first }, "payout" to payout)
}
