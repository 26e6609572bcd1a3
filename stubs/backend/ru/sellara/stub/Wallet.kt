/*
 * Stand-in of the app's backend, for tests and local runs: the wallet's endpoints of ApiService —
 * sign-in, profile, account and operations, transfers and their tariffs, QR codes, cards,
 * deposits, the market with escrow, the pawnshop and sports bets. Every reply is computed from
 * the request and the state in State.kt.
 */
package ru.sellara.stub

import java.math.BigDecimal
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// Transfer tariffs: one for everyone.
private val FEE_PERCENT = BigDecimal("1.00")
private val FEE_MIN = BigDecimal("10.00")
private val FEE_MAX = BigDecimal("300.00")
private val MAX_AMOUNT = BigDecimal("30000.00")
private val DAILY_LIMIT = BigDecimal("40000.00")
private val SIGNUP_BONUS = BigDecimal("500.00")
private val MARKET_FEE_PERCENT = BigDecimal("5.00")
private val LISTING_FEE = BigDecimal("10.00")
private val PAWN_RATE = BigDecimal("5.00")
private const val PAWN_TERM_DAYS = 30
private val BET_MIN = BigDecimal("10.00")
private val BET_MAX = BigDecimal("100000.00")
private const val QR_KEY = "sellara-stub-qr"

fun State.walletRoutes(): List<Route> = listOf(
    // ---- Sign-in ----
    Route("POST", "auth/register", auth = false) { register(it) },
    Route("POST", "auth/login", auth = false) { login(it) },
    Route("POST", "auth/refresh", auth = false) { obj("tokens" to refreshTokens(it.str("refresh_token").orEmpty())) },
    Route("POST", "auth/logout", auth = false) { it.str("refresh_token")?.let(::revoke); obj("status" to "ok") },
    // ---- Profile, account ----
    Route("GET", "me") { profile(it.me) },
    Route("POST", "me/confirm-age") { confirmAge(it.me) },
    Route("GET", "accounts/main") {
        obj("account_id" to it.me.accountId, "balance" to it.me.balance, "hold_balance" to it.me.hold, "currency" to "KR")
    },
    Route("GET", "operations") { operations(it) },
    // ---- Transfers, QR ----
    Route("GET", "recipients/resolve") { r ->
        target(r.query["type"], r.query["value"].orEmpty()).recipient
    },
    Route("GET", "transfers/tariffs") { tariffs(it.me) },
    Route("POST", "transfers") { transfer(it) },
    Route("POST", "qr") { createQr(it) },
    // ---- Cards ----
    Route("GET", "cards") { r -> page(cards.filter { it.userId == r.me.id }.map(::cardJson)) },
    Route("POST", "cards") { issue(it) },
    Route("GET", "cards/{id}/pan") { obj("pan" to card(it).pan) },
    Route("POST", "cards/{id}/block") { r ->
        val card = card(r).apply { status = "blocked" }
        mapOf("card_id" to card.id.toString(), "status" to card.status)
    },
    // ---- Deposits ----
    Route("GET", "deposits/products") { page(products.map(::productJson)) },
    Route("GET", "deposits") { r -> page(deposits.filter { it.userId == r.me.id && it.status == "active" }.reversed().map(::depositJson)) },
    Route("POST", "deposits") { openDeposit(it) },
    Route("POST", "deposits/{id}/close") { closeDeposit(it) },
    // ---- Market ----
    Route("GET", "market/items") { marketItems(it) },
    Route("POST", "market/items") { publish(it) },
    Route("POST", "market/items/{id}/order") { order(it) },
    Route("GET", "market/orders") { r ->
        page(orders.filter { it.buyer.id == r.me.id || it.item.seller.id == r.me.id }.reversed().map { orderJson(it, r.me) })
    },
    Route("POST", "market/orders/{id}/deliver") { deliver(it) },
    Route("POST", "market/orders/{id}/complete") { complete(it) },
    Route("POST", "market/orders/{id}/cancel") { cancel(it) },
    // ---- Pawn ----
    Route("POST", "pawn/photo") { uploadPhoto(it) },
    Route("GET", "pawn/photo/{id}", auth = false) { r ->
        photos[r.param("id")]?.let { Raw(it.bytes, it.contentType) } ?: throw ApiError(404, "not_found", "Фото не найдено")
    },
    Route("POST", "pawn/items") { submitPawn(it) },
    Route("GET", "pawn/items") { pawnItems(it.me) },
    Route("POST", "pawn/items/{id}/withdraw") { withdrawPawn(it) },
    Route("POST", "pawn/items/{id}/accept") { acceptPawn(it) },
    Route("GET", "pawn/loans") { r -> page(loans.filter { it.userId == r.me.id }.reversed().map(::loanJson)) },
    Route("POST", "pawn/loans/{id}/redeem") { redeem(it) },
    // ---- Bets ----
    Route("GET", "matches") { page(matches.map(::matchJson)) },
    Route("GET", "bets") { r -> page(bets.filter { it.userId == r.me.id }.reversed().map { betJson(it, null) }) },
    Route("POST", "bets") { placeBet(it) },
)

// ---- Sign-in and profile ----

/** Digits of a phone, with 8XXXXXXXXXX and a bare 10-digit number read as Russian: "+79001234567". */
private fun phoneOf(raw: String?): String? {
    var d = raw?.filter(Char::isDigit) ?: return null
    if (d.length == 10) d = "7$d"
    if (d.length == 11 && d[0] == '8') d = "7" + d.drop(1)
    return if (d.length in 11..15) "+$d" else null
}

private fun State.register(r: Req): JsonObject {
    val phone = phoneOf(r.str("phone")) ?: throw ApiError(400, "validation", "Введите номер телефона полностью")
    val password = r.str("password").orEmpty()
    val name = r.str("display_name")?.trim().orEmpty()
    if (password.length < 8) throw ApiError(400, "weak_password", "Пароль должен быть не короче 8 символов")
    if (name.isEmpty()) throw ApiError(400, "validation", "Укажите имя")
    if (users.any { it.phone == phone }) throw ApiError(409, "phone_taken", "Этот номер уже зарегистрирован. Войдите с паролем")
    val lockDays = System.getProperty("sellara.stub.lock_days")?.toIntOrNull() ?: 3
    val u = addUser(phone, password, name, r.str("birth_date")).apply {
        outboundLockedUntil = now().plus(lockDays.toLong(), ChronoUnit.DAYS).takeIf { lockDays > 0 }
        freeTransfers = 3
    }
    move(u, SIGNUP_BONUS, "in", "signup_bonus", "Приветственный бонус")
    return obj(
        "user_id" to u.id, "account_id" to u.accountId, "phone" to u.phone, "balance" to u.balance,
        "limits" to obj(
            "outbound_locked" to u.locked,
            "outbound_unlocks_at" to u.outboundLockedUntil?.let(::iso),
            "lock_days" to lockDays,
        ),
        "tokens" to issueTokens(u),
    )
}

private fun State.login(r: Req): JsonObject {
    val phone = phoneOf(r.str("phone"))
    val u = users.firstOrNull { it.phone == phone && it.password == r.str("password") }
        ?: throw ApiError(401, "invalid_credentials", "Неверный телефон или пароль")
    return obj("user" to obj("display_name" to u.displayName, "phone" to u.phone), "tokens" to issueTokens(u))
}

private fun profile(u: User) =
    obj("user_id" to u.id, "display_name" to u.displayName, "phone" to u.phone, "age_confirmed" to u.ageConfirmed)

/** Confirms 18+; a birth date given at sign-up that makes the user younger is refused. */
private fun confirmAge(u: User): JsonObject {
    val born = u.birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    if (born != null && Period.between(born, today()).years < 18) {
        throw ApiError(403, "underage", "По дате рождения вам ещё нет 18 лет")
    }
    u.ageConfirmed = true
    return obj("age_confirmed" to true)
}

/** Newest first; the cursor is the seq of the last operation of the previous page. */
private fun State.operations(r: Req): JsonObject {
    val limit = (r.query["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
    val cursor = r.query["cursor"]?.toLongOrNull()
    val mine = ops.filter { it.userId == r.me.id && (cursor == null || it.seq < cursor) }.sortedByDescending { it.seq }
    val pageOps = mine.take(limit)
    return page(
        pageOps.map {
            obj(
                "transaction_id" to it.txId, "type" to it.type, "direction" to it.direction, "amount" to it.amount,
                "fee" to it.fee, "title" to it.title, "comment" to it.comment, "created_at" to iso(it.at),
            )
        },
        pageOps.lastOrNull()?.seq?.takeIf { mine.size > limit },
    )
}

// ---- Transfers and QR ----

private fun rollDay(u: User) {
    if (u.spentDay != today()) { u.spentDay = today(); u.spentToday = ZERO }
}

private fun tariffs(u: User): JsonObject {
    rollDay(u)
    return obj(
        "fee_percent" to FEE_PERCENT, "fee_min" to FEE_MIN, "fee_max" to FEE_MAX,
        "free_transfers_left" to u.freeTransfers, "max_amount" to MAX_AMOUNT,
        "daily_limit" to DAILY_LIMIT, "daily_spent" to u.spentToday,
        "outbound_locked" to u.locked, "outbound_unlocks_at" to u.outboundLockedUntil?.takeIf { u.locked }?.let(::iso),
    )
}

/** Whom a transfer goes to: the user, the QR code paid (if any) and the RecipientDto shown. */
private class Target(val user: User, val qr: Qr?, val recipient: JsonObject)

private fun maskPhone(p: String) = "${p.take(2)} ${p.drop(2).take(3)} ***-**-${p.takeLast(2)}"

private fun State.target(kind: String?, value: String): Target = when (kind) {
    "phone" -> {
        val phone = phoneOf(value)
        val u = users.firstOrNull { it.phone == phone }
            ?: throw ApiError(404, "not_found", "Получатель с таким номером не найден")
        Target(u, null, obj("name" to u.shortName, "masked" to maskPhone(u.phone)))
    }
    "card" -> {
        val digits = value.filter(Char::isDigit)
        val card = cards.firstOrNull { it.pan == digits && it.status == "active" }
            ?: throw ApiError(404, "card_not_found", "Карта не найдена")
        val u = user(card.userId)
        Target(u, null, obj("name" to u.shortName, "masked" to card.masked))
    }
    "qr" -> {
        val qr = qrOf(value)
        Target(qr.payee, qr, obj("name" to qr.payee.shortName, "masked" to null, "amount" to qr.amount, "comment" to qr.comment))
    }
    else -> throw ApiError(400, "validation", "Неизвестный тип получателя: $kind")
}

private fun qrSignature(fields: List<String?>) = hmac(QR_KEY, fields.joinToString("|") { it.orEmpty() }).hex().take(32)

/** The QR code a payload names, once its type, version, signature, expiry and use are checked. */
private fun State.qrOf(payload: String): Qr {
    val o = runCatching { Json.parseToJsonElement(payload) as JsonObject }.getOrNull()
        ?: throw ApiError(400, "qr_invalid", "Код не распознан")
    fun f(key: String) = o[key].text()
    if (f("t") != "kr.pay") throw ApiError(400, "qr_invalid", "Это не QR-код КРИПТОРУБЛЯ")
    if ((f("v")?.toIntOrNull() ?: 1) > 1) throw ApiError(400, "qr_invalid", "Обновите приложение, чтобы оплатить этот код")
    if (f("sig") != qrSignature(listOf(f("id"), f("acc"), f("nm"), f("amt"), f("cmt"), f("exp")))) {
        throw ApiError(400, "qr_invalid", "QR-код повреждён или подделан")
    }
    val qr = qrs[f("id")] ?: throw ApiError(404, "not_found", "QR-код не найден")
    if (qr.expiresAt.isBefore(now())) throw ApiError(410, "qr_expired", "Срок действия QR-кода истёк")
    if (qr.paidBy != null) throw ApiError(409, "qr_already_used", "Этот QR-код уже оплачен")
    return qr
}

/** A code with an amount is single-use (unless single_use is false); one without takes any number of payments. */
private fun State.createQr(r: Req): JsonObject {
    val me = r.me
    val amount = r.str("amount")?.let { money(it) ?: throw ApiError(400, "validation", "Неверная сумма") }
    if (amount != null && amount.signum() <= 0) throw ApiError(400, "validation", "Сумма должна быть больше нуля")
    val comment = r.str("comment")?.trim()?.take(140)?.ifEmpty { null }
    val ttl = (r.str("ttl_minutes")?.toIntOrNull() ?: 60).coerceIn(1, 24 * 60)
    val id = nextId("qr")
    val expires = now().plus(ttl.toLong(), ChronoUnit.MINUTES)
    val exp = expires.epochSecond.toString()
    val fields = listOf(id, me.accountId, me.shortName, amount?.m(), comment, exp)
    val payload = obj(
        *listOfNotNull(
            "v" to 1, "t" to "kr.pay", "id" to id, "acc" to me.accountId, "nm" to me.shortName,
            amount?.let { "amt" to it.m() }, comment?.let { "cmt" to it },
            "exp" to expires.epochSecond, "sig" to qrSignature(fields),
        ).toTypedArray(),
    ).toString()
    val singleUse = amount != null && r.body["single_use"].text() != "false"
    qrs[id] = Qr(id, me, amount, comment, singleUse, expires, payload)
    return obj("qr_id" to id, "payload" to payload, "expires_at" to iso(expires))
}

private fun State.transfer(r: Req): JsonObject {
    val me = r.me
    me.outboundLockedUntil?.takeIf { me.locked }?.let { until ->
        val days = daysLeft(until)
        throw ApiError(
            403, "outbound_locked", "Исходящие переводы нового счёта откроются через $days дн.",
            mapOf("unlocks_at" to iso(until), "days_left" to days.toString()),
        )
    }
    val kind = r.str("kind")
    val target = target(kind, r.str("recipient").orEmpty())
    if (target.user.id == me.id) throw ApiError(400, "self_transfer", "Нельзя перевести самому себе")
    val amount = target.qr?.amount ?: money(r.str("amount")) ?: throw ApiError(400, "validation", "Укажите сумму перевода")
    if (amount.signum() <= 0) throw ApiError(400, "validation", "Сумма должна быть больше нуля")
    if (amount > MAX_AMOUNT) throw ApiError(
        422, "limit_exceeded", "Максимум за перевод — ${fmt(MAX_AMOUNT)}", mapOf("max_amount" to MAX_AMOUNT.m()),
    )
    rollDay(me)
    val free = me.freeTransfers > 0
    val fee = if (free) ZERO else amount.percent(FEE_PERCENT).coerceIn(FEE_MIN, FEE_MAX)
    val total = amount + fee
    if (me.spentToday + total > DAILY_LIMIT) throw ApiError(
        422, "limit_exceeded", "Дневной лимит исчерпан, доступно ${fmt(DAILY_LIMIT - me.spentToday)}",
        mapOf("daily_limit" to DAILY_LIMIT.m(), "daily_spent" to me.spentToday.m()),
    )
    requireFunds(me, total)
    val comment = r.str("comment")?.trim()?.take(140)?.ifEmpty { null } ?: target.qr?.comment
    val type = "p2p_$kind"
    val outTitle = if (target.qr != null) "Оплата по QR: ${target.user.shortName}" else "Перевод: ${target.user.shortName}"
    val tx = move(me, amount, "out", type, outTitle, comment, fee)
    move(target.user, amount, "in", type, "Перевод от ${me.shortName}", comment, tx = tx)
    me.spentToday += total
    if (free) me.freeTransfers--
    target.qr?.takeIf { it.singleUse }?.paidBy = tx
    return obj(
        "transaction_id" to tx, "status" to "completed", "amount" to amount, "fee" to fee, "total" to total,
        "recipient" to target.recipient, "balance_after" to me.balance, "created_at" to iso(now()),
    )
}

// ---- Cards ----

private fun cardJson(c: Card) = obj(
    "card_id" to c.id, "pan_masked" to c.masked, "exp_month" to c.expMonth, "exp_year" to c.expYear,
    "holder_name" to c.holder, "design" to c.design, "is_default" to c.isDefault, "status" to c.status,
)

private fun State.card(r: Req): Card =
    cards.firstOrNull { it.id.toString() == r.param("id") && it.userId == r.me.id }
        ?: throw ApiError(404, "card_not_found", "Карта не найдена")

private fun State.issue(r: Req): JsonObject {
    if (cards.count { it.userId == r.me.id && it.status == "active" } >= 5) {
        throw ApiError(422, "limit_exceeded", "Можно держать не больше 5 действующих карт")
    }
    val c = issueCard(r.me, r.str("design") ?: "default")
    return obj(
        "card_id" to c.id, "pan" to c.pan, "cvc" to c.cvc, "pan_masked" to c.masked,
        "exp_month" to c.expMonth, "exp_year" to c.expYear, "holder_name" to c.holder,
    )
}

// ---- Deposits ----

private fun productJson(p: Product) = obj(
    "code" to p.code, "title" to p.title, "rate_percent" to p.rate, "term_days" to p.termDays,
    "min_amount" to p.min, "max_amount" to p.max, "early_close_penalty_percent" to p.penaltyPercent,
)

private fun depositJson(d: Deposit): JsonObject {
    val accrued = d.accrued()
    return obj(
        "deposit_id" to d.id, "title" to d.product.title, "principal" to d.principal, "balance" to d.principal + accrued,
        "accrued_total" to accrued, "rate_percent" to d.product.rate, "opened_at" to iso(d.openedAt),
        "matures_on" to d.maturesOn.toString(), "status" to d.status,
    )
}

private fun State.openDeposit(r: Req): JsonObject {
    val me = r.me
    val p = products.firstOrNull { it.code == r.str("product") } ?: throw ApiError(404, "not_found", "Такого вклада нет")
    val amount = money(r.str("amount")) ?: throw ApiError(400, "validation", "Укажите сумму вклада")
    if (amount < p.min) throw ApiError(400, "validation", "Минимальная сумма вклада — ${fmt(p.min)}", mapOf("min_amount" to p.min.m()))
    if (p.max != null && amount > p.max) throw ApiError(400, "validation", "Максимальная сумма вклада — ${fmt(p.max)}", mapOf("max_amount" to p.max.m()))
    requireFunds(me, amount)
    val d = Deposit(nextId("dep"), me.id, p, amount, now()).also { deposits += it }
    move(me, amount, "out", "deposit_open", "Вклад «${p.title}»")
    return obj(
        "deposit_id" to d.id, "product" to p.code, "principal" to amount, "rate_percent" to p.rate,
        "matures_on" to d.maturesOn.toString(), "balance_after" to me.balance,
    )
}

/**
 * Returns the principal (deposit_close) and the interest (deposit_interest); closed before
 * maturity, the product's penalty percent of the interest is kept.
 */
private fun State.closeDeposit(r: Req): JsonObject {
    val me = r.me
    val d = deposits.firstOrNull { it.id == r.param("id") && it.userId == me.id } ?: throw ApiError(404, "not_found", "Вклад не найден")
    if (d.status != "active") throw ApiError(409, "invalid_state", "Вклад уже закрыт")
    val accrued = d.accrued()
    val penalty = if (today().isBefore(d.maturesOn)) accrued.percent(d.product.penaltyPercent) else ZERO
    val returned = d.principal + accrued - penalty
    d.status = "closed"
    move(me, d.principal, "in", "deposit_close", "Закрытие вклада «${d.product.title}»")
    if ((accrued - penalty).signum() > 0) move(me, accrued - penalty, "in", "deposit_interest", "Проценты по вкладу «${d.product.title}»")
    return obj("deposit_id" to d.id, "status" to d.status, "returned" to returned, "penalty" to penalty, "balance_after" to me.balance)
}

// ---- Market ----

private fun itemJson(i: MarketItem) = obj(
    "item_id" to i.id, "title" to i.title, "description" to i.description, "price" to i.price, "kind" to i.kind,
    "category" to i.category, "seller" to i.seller.shortName, "available" to i.available, "delivery_hours" to i.deliveryHours,
)

/** Items in stock, newest first; q searches title and description, category filters. */
private fun State.marketItems(r: Req): JsonObject {
    val q = r.query["q"]?.trim()?.lowercase()?.ifEmpty { null }
    val category = r.query["category"]?.ifEmpty { null }
    return page(
        items.reversed().filter {
            it.available > 0 && (category == null || it.category == category) &&
                (q == null || q in it.title.lowercase() || q in it.description.lowercase())
        }.map(::itemJson),
    )
}

private fun State.publish(r: Req): JsonObject {
    val me = r.me
    val title = r.str("title")?.trim().orEmpty()
    val price = money(r.str("price"))
    if (title.length < 3) throw ApiError(400, "validation", "Название — не короче 3 символов")
    if (price == null || price.signum() <= 0) throw ApiError(400, "validation", "Укажите цену больше нуля")
    val quantity = r.str("quantity")?.toIntOrNull() ?: 1
    if (quantity < 1) throw ApiError(400, "validation", "Количество — не меньше 1")
    requireFunds(me, LISTING_FEE)
    val item = MarketItem(
        nextId("item"), me, title, r.str("description")?.trim().orEmpty(), price, r.str("kind") ?: "service",
        r.str("category") ?: "other", quantity, r.str("delivery_hours")?.toIntOrNull() ?: 24,
    ).also { items += it }
    move(me, LISTING_FEE, "out", "burn", "Размещение на рынке: $title")
    return obj("item_id" to item.id, "title" to item.title, "price" to price, "listing_fee" to LISTING_FEE, "status" to "active")
}

private fun orderJson(o: Order, me: User): JsonObject {
    val buyer = o.buyer.id == me.id
    return obj(
        "order_id" to o.id, "item" to o.item.title, "amount" to o.amount, "fee" to o.fee,
        "role" to if (buyer) "buyer" else "seller",
        "counterparty" to if (buyer) o.item.seller.shortName else o.buyer.shortName,
        "status" to o.status,
        "auto_release_at" to iso(o.at.plus(72, ChronoUnit.HOURS)).takeIf { o.status == "held" || o.status == "delivered" },
    )
}

/** Buying puts the price on hold: it leaves the balance and waits in hold until complete or cancel. */
private fun State.order(r: Req): JsonObject {
    val me = r.me
    val item = items.firstOrNull { it.id == r.param("id") } ?: throw ApiError(404, "not_found", "Товар не найден")
    if (item.seller.id == me.id) throw ApiError(400, "own_item", "Нельзя купить свой товар")
    if (item.available < 1) throw ApiError(409, "sold_out", "Товар закончился")
    requireFunds(me, item.price)
    val o = Order(nextId("order"), item, me, item.price, item.price.percent(MARKET_FEE_PERCENT), now()).also { orders += it }
    item.available--
    move(me, item.price, "out", "escrow_hold", "Безопасная сделка: ${item.title}")
    me.hold += item.price
    return obj(
        "order_id" to o.id, "item" to item.title, "amount" to o.amount, "fee" to o.fee,
        "status" to o.status, "auto_release_hours" to 72,
    )
}

private fun State.myOrder(r: Req): Order {
    val o = orders.firstOrNull { it.id == r.param("id") } ?: throw ApiError(404, "not_found", "Заказ не найден")
    if (o.buyer.id != r.me.id && o.item.seller.id != r.me.id) throw ApiError(404, "not_found", "Заказ не найден")
    return o
}

private fun invalidState(o: Order): Nothing = throw ApiError(409, "invalid_state", "Заказ уже в статусе «${o.status}»")

private fun State.deliver(r: Req): JsonObject {
    val o = myOrder(r)
    if (o.item.seller.id != r.me.id) throw ApiError(403, "forbidden", "Отметить выполнение может только продавец")
    if (o.status != "held") invalidState(o)
    o.status = "delivered"
    return obj("order_id" to o.id, "status" to o.status)
}

/** The buyer confirms: the hold goes to the seller less the platform's fee, which is burned. */
private fun State.complete(r: Req): JsonObject {
    val o = myOrder(r)
    if (o.buyer.id != r.me.id) throw ApiError(403, "forbidden", "Подтвердить получение может только покупатель")
    if (o.status != "held" && o.status != "delivered") invalidState(o)
    o.status = "completed"
    o.buyer.hold -= o.amount
    val paid = o.amount - o.fee
    move(o.item.seller, paid, "in", "escrow_release", "Продажа: ${o.item.title}", fee = o.fee)
    return obj("order_id" to o.id, "status" to o.status, "paid_to_seller" to paid, "fee" to o.fee, "burned" to o.fee)
}

/** The buyer (before delivery) or the seller (before completion) cancels: the hold returns to the buyer. */
private fun State.cancel(r: Req): JsonObject {
    val o = myOrder(r)
    val buyer = o.buyer.id == r.me.id
    if (!(o.status == "held" || (!buyer && o.status == "delivered"))) {
        if (buyer && o.status == "delivered") throw ApiError(409, "invalid_state", "Продавец уже выполнил заказ — подтвердите получение")
        invalidState(o)
    }
    o.status = "cancelled"
    o.buyer.hold -= o.amount
    o.item.available++
    move(o.buyer, o.amount, "in", "escrow_refund", "Возврат: ${o.item.title}")
    return obj("order_id" to o.id, "status" to o.status, "unfrozen" to o.amount)
}

// ---- Pawn ----

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** The bytes and content type of the multipart part [name]. */
private fun multipartPart(r: Req, name: String): Pair<ByteArray, String>? {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(r.header("Content-Type").orEmpty())?.groupValues?.get(1) ?: return null
    val delimiter = "--$boundary".toByteArray()
    var pos = indexOf(r.bytes, delimiter, 0)
    while (pos >= 0) {
        val start = pos + delimiter.size
        val next = indexOf(r.bytes, delimiter, start)
        if (next < 0) return null
        val part = r.bytes.copyOfRange(start, next)
        val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
        val headers = if (split >= 0) String(part, 0, split, Charsets.UTF_8) else ""
        if ("name=\"$name\"" in headers) {
            val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
            return part.copyOfRange(split + 4, (part.size - 2).coerceAtLeast(split + 4)) to type
        }
        pos = next
    }
    return null
}

private fun State.uploadPhoto(r: Req): JsonObject {
    val (bytes, type) = multipartPart(r, "photo") ?: throw ApiError(400, "validation", "Фото не получено")
    if (bytes.isEmpty()) throw ApiError(400, "validation", "Фото пустое")
    if (bytes.size > 10 shl 20) throw ApiError(413, "too_large", "Фото больше 10 МБ")
    val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()
    val id = nextId("photo")
    photos[id] = Photo(bytes, type, image?.width ?: 0, image?.height ?: 0)
    val url = "http://${r.header("Host") ?: "127.0.0.1"}/api/v1/pawn/photo/$id"
    return obj("url" to url, "width" to (image?.width ?: 0), "height" to (image?.height ?: 0), "bytes" to bytes.size)
}

private fun pawnJson(p: PawnItem) = obj(
    "item_id" to p.id, "title" to p.title, "description" to p.description, "category" to p.category,
    "photo_url" to p.photoUrl, "declared_value" to p.declared, "appraised_value" to p.appraised,
    "loan_offer" to p.offer, "rate_percent" to PAWN_RATE.takeIf { p.offer != null },
    "term_days" to PAWN_TERM_DAYS.takeIf { p.offer != null }, "status" to p.status,
    "appraiser_note" to p.note, "loan_id" to p.loanId, "note" to null,
)

private fun State.submitPawn(r: Req): JsonObject {
    val declared = money(r.str("declared_value"))
    if (declared == null || declared.signum() <= 0) throw ApiError(400, "validation", "Укажите оценку вещи больше нуля")
    val item = PawnItem(
        nextId("pawn"), r.me.id, r.str("title")?.trim()?.ifEmpty { null } ?: "Без названия",
        r.str("description")?.trim().orEmpty(), r.str("category") ?: "other", r.str("photo_url"), declared,
    ).also { pawnItems += it }
    return pawnJson(item)
}

/** Reading the list appraises what still waits: an offer of half the declared value, or a refusal under 100. */
private fun State.pawnItems(u: User): JsonObject {
    val mine = pawnItems.filter { it.userId == u.id }
    mine.filter { it.status == "submitted" }.forEach {
        if (it.declared < BigDecimal("100.00")) {
            it.status = "rejected"
            it.note = "Слишком низкая стоимость для залога"
        } else {
            it.status = "appraised"
            it.appraised = it.declared
            it.offer = it.declared.divide(BigDecimal(2), 2, java.math.RoundingMode.DOWN)
            it.note = "Оценка по описанию и фото: заём — половина стоимости, ${PAWN_RATE.m()} % за $PAWN_TERM_DAYS дней"
        }
    }
    return page(mine.reversed().map(::pawnJson))
}

private fun State.myPawn(r: Req) =
    pawnItems.firstOrNull { it.id == r.param("id") && it.userId == r.me.id } ?: throw ApiError(404, "not_found", "Вещь не найдена")

private fun State.withdrawPawn(r: Req): JsonObject {
    val item = myPawn(r)
    if (item.status != "submitted" && item.status != "appraised") {
        throw ApiError(409, "invalid_state", "Заявку в статусе «${item.status}» отозвать нельзя")
    }
    item.status = "withdrawn"
    return obj("item_id" to item.id, "status" to item.status)
}

private fun State.acceptPawn(r: Req): JsonObject {
    val me = r.me
    val item = myPawn(r)
    val offer = item.offer
    if (item.status != "appraised" || offer == null) throw ApiError(409, "invalid_state", "Предложения по этой вещи нет")
    val loan = Loan(nextId("loan"), me.id, item, offer, offer.percent(PAWN_RATE), PAWN_RATE, today().plusDays(PAWN_TERM_DAYS.toLong()))
    loans += loan
    item.status = "pledged"
    item.loanId = loan.id
    move(me, offer, "in", "pawn_loan", "Заём под залог: ${item.title}")
    return obj(
        "loan_id" to loan.id, "item" to item.title, "issued" to offer, "rate_percent" to PAWN_RATE,
        "due_on" to loan.dueOn.toString(), "balance_after" to me.balance,
    )
}

private fun loanJson(l: Loan) = obj(
    "loan_id" to l.id, "item" to l.item.title, "principal" to l.principal, "interest" to l.interest,
    "payoff_total" to l.principal + l.interest, "rate_percent" to l.rate, "due_on" to l.dueOn.toString(),
    "overdue" to (l.status == "active" && today().isAfter(l.dueOn)), "status" to l.status,
)

private fun State.redeem(r: Req): JsonObject {
    val me = r.me
    val loan = loans.firstOrNull { it.id == r.param("id") && it.userId == me.id } ?: throw ApiError(404, "not_found", "Заём не найден")
    if (loan.status != "active") throw ApiError(409, "invalid_state", "Заём уже закрыт")
    val payoff = loan.principal + loan.interest
    requireFunds(me, payoff)
    loan.status = "redeemed"
    loan.item.status = "redeemed"
    move(me, payoff, "out", "pawn_redeem", "Выкуп из залога: ${loan.item.title}")
    return obj("loan_id" to loan.id, "status" to loan.status, "paid" to payoff, "interest" to loan.interest, "balance_after" to me.balance)
}

// ---- Bets ----

private fun matchJson(m: Match) = obj(
    "match_id" to m.id, "home_team" to m.home, "away_team" to m.away,
    "odds" to m.odds.map { obj("odds_id" to it.id, "market" to it.market, "outcome" to it.outcome, "line" to it.line, "price" to it.price) },
)

private fun betJson(b: Bet, balanceAfter: BigDecimal?) = obj(
    "bet_id" to b.id, "status" to b.status, "stake" to b.stake, "price" to b.price,
    "potential_payout" to b.stake.multiply(b.price), "payout" to null, "match" to b.odds.match.label,
    "market" to b.odds.market, "outcome" to b.odds.outcome, "score" to null,
    "balance_after" to balanceAfter, "placed_at" to iso(b.at),
)

/** Checks shared by bets and games: 18+ confirmed, not self-excluded. */
fun requirePlayable(u: User, what: String) {
    if (!u.ageConfirmed) throw ApiError(403, "age_not_confirmed", "$what доступны с 18 лет — подтвердите возраст")
    u.selfExcludedUntil?.takeIf { it.isAfter(now()) }?.let {
        val date = it.atZone(java.time.ZoneOffset.UTC).toLocalDate().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        throw ApiError(403, "self_excluded", "Вы закрыли себе игры и ставки до $date", mapOf("until" to iso(it)))
    }
}

/** A bet is taken at the price the user saw; after it the line moves down by 0.05 (not below 1.01). */
private fun State.placeBet(r: Req): JsonObject {
    val me = r.me
    requirePlayable(me, "Ставки")
    val id = r.str("odds_id")?.toLongOrNull()
    val odds = matches.flatMap { it.odds }.firstOrNull { it.id == id } ?: throw ApiError(404, "not_found", "Такого коэффициента нет")
    val expected = r.str("expected_price")?.let(::money)
    if (expected != null && expected.compareTo(odds.price) != 0) throw ApiError(
        409, "odds_changed", "Коэффициент изменился: был ${expected.m()}, стал ${odds.price.m()}",
        mapOf("expected_price" to expected.m(), "price" to odds.price.m()),
    )
    val stake = money(r.str("stake")) ?: throw ApiError(400, "validation", "Укажите ставку")
    if (stake < BET_MIN) throw ApiError(400, "validation", "Минимальная ставка — ${fmt(BET_MIN)}")
    if (stake > BET_MAX) throw ApiError(422, "limit_exceeded", "Максимальная ставка — ${fmt(BET_MAX)}")
    requireFunds(me, stake)
    val bet = Bet(nextId("bet"), me.id, odds, stake, odds.price, now()).also { bets += it }
    move(me, stake, "out", "bet_place", "Ставка: ${odds.match.label}")
    odds.price = (odds.price - BigDecimal("0.05")).max(BigDecimal("1.01"))
    return betJson(bet, me.balance)
}
