/*
 * Stand-in of the app's REST backend, for tests and local runs: a small working replacement of the
 * server behind data/net/ApiService, served on 127.0.0.1 with all its state in memory. It stands
 * on its own (the JDK's HttpServer and kotlinx-serialization-json, none of the app's classes); its
 * JSON follows the app's DTOs: snake_case keys, money as decimal strings with two decimals, lists
 * as {"items": [...], "next_cursor": ...}, errors as {"error": code, "message": text, "details": {}}.
 *
 * main(arrayOf("PORT")) starts it on 127.0.0.1:PORT under /api/v1/ and returns. Its threads are
 * not daemons, so a JVM that runs it alone keeps serving until it is stopped:
 *   java -cp <classes>:kotlin-stdlib-2.2.10.jar:kotlinx-serialization-core-jvm-1.7.3.jar:kotlinx-serialization-json-jvm-1.7.3.jar ru.sellara.stub.BackendKt 8080
 * Settings, JVM system properties:
 *   sellara.stub.token_ttl_ms    life of an access token, read when one is issued (default 15 min)
 *   sellara.stub.refresh_ttl_ms  life of a refresh token, read when one is issued (default 30 days)
 *   sellara.stub.lock_days       days a new account's outbound transfers stay locked (default 3)
 *
 * Files: Backend.kt (server, routing, JSON and money helpers), State.kt (the state, its seed, money
 * moves and tokens), Wallet.kt (sign-in, account, transfers, QR, cards, deposits, market, pawn,
 * bets), Games.kt (roulette, blackjack, fairness and limits).
 */
package ru.sellara.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Starts the stand-in on 127.0.0.1:PORT (args[0], default 8080) and returns while it serves. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val state = State()
    val routes = state.walletRoutes() + state.gameRoutes()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange -> serve(state, routes, exchange) }
    // Executors' default thread factory makes non-daemon threads: a standalone JVM stays up.
    server.executor = Executors.newFixedThreadPool(4)
    server.start()
    println("Backend stand-in serves http://127.0.0.1:$port/api/v1/")
}

/** A refusal that becomes an ErrorDto reply with [status]. */
class ApiError(
    val status: Int,
    val code: String,
    message: String,
    val details: Map<String, String> = emptyMap(),
) : RuntimeException(message)

/** A reply that is not JSON (a stored photo). */
class Raw(val bytes: ByteArray, val contentType: String)

/** One request: path without the /api/v1/ prefix, query, headers, body; the user once signed in. */
class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Headers,
    val bytes: ByteArray,
) {
    var params: Map<String, String> = emptyMap()
    var user: User? = null
    val me: User get() = checkNotNull(user)

    val body: JsonObject by lazy {
        if (bytes.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(bytes.decodeToString()) as JsonObject }
            .getOrElse { throw ApiError(400, "validation", "Некорректное тело запроса") }
    }

    /** A body field as text; null when absent or JSON null. */
    fun str(key: String): String? = body[key].text()
    fun header(name: String): String? = headers.getFirst(name)
    fun param(name: String): String = params.getValue(name)
}

class Route(val method: String, pattern: String, val auth: Boolean = true, val handler: (Req) -> Any) {
    private val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    private val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))

    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val m = regex.matchEntire(path) ?: return null
        return names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }).toMap()
    }
}

private fun serve(state: State, routes: List<Route>, exchange: HttpExchange) {
    try {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        val req = Req(
            exchange.requestMethod.uppercase(),
            uri.rawPath.removePrefix("/api/v1").trim('/'),
            query,
            exchange.requestHeaders,
            exchange.requestBody.readBytes(),
        )
        // One lock around the whole state: simple and safe enough for a stand-in.
        val (status, body) = synchronized(state) { dispatch(state, routes, req) }
        val (bytes, type) = when (body) {
            is Raw -> body.bytes to body.contentType
            else -> body.toString().toByteArray() to "application/json; charset=utf-8"
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    } catch (t: Throwable) {
        t.printStackTrace()
        runCatching {
            val bytes = obj("error" to "internal", "message" to "Ошибка стенда: $t", "details" to emptyMap<String, String>())
                .toString().toByteArray()
            exchange.sendResponseHeaders(500, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    } finally {
        exchange.close()
    }
}

/**
 * Finds the route, signs the user in when the route needs it, and replays a POST whose
 * Idempotency-Key this user already sent to this same path: the first success is returned again
 * and nothing moves twice. Failures are not kept, so a retry after one runs anew.
 */
private fun dispatch(state: State, routes: List<Route>, req: Req): Pair<Int, Any> {
    try {
        var params: Map<String, String>? = null
        val route = routes.firstOrNull { r -> r.match(req.method, req.path)?.also { params = it } != null }
            ?: throw ApiError(404, "not_found", "Нет такого метода: ${req.method} /${req.path}")
        req.params = params.orEmpty()
        if (route.auth) req.user = state.authenticate(req.header("Authorization"))
        val key = req.header("Idempotency-Key")?.takeIf { req.method == "POST" && req.user != null }
        val slot = key?.let { "${req.me.id} ${req.path} $it" }
        slot?.let { state.idempotent[it] }?.let { return it }
        val reply = 200 to route.handler(req).let { if (it is Raw) it else json(it) }
        slot?.let { state.idempotent[it] = reply }
        return reply
    } catch (e: ApiError) {
        return e.status to obj("error" to e.code, "message" to e.message, "details" to e.details)
    }
}

// ---- JSON ----

/** Any plain value as JSON; BigDecimal is money and goes out as a string with two decimals. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is BigDecimal -> JsonPrimitive(value.m())
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })

/** A ListResponse page. */
fun page(items: List<Any?>, nextCursor: Long? = null) = obj("items" to items, "next_cursor" to nextCursor)

fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

// ---- Money and time ----

val ZERO: BigDecimal = BigDecimal.ZERO.setScale(2)

fun BigDecimal.m(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()

/** Money from a request: "1500", "1500.5", "1 500,50"; null when it does not parse. */
fun money(raw: String?): BigDecimal? =
    raw?.filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u202F' }?.replace(',', '.')
        ?.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)

fun BigDecimal.percent(p: BigDecimal): BigDecimal =
    multiply(p).divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP)

/** Money for messages, as the app shows it: "1 500,00 КР". */
fun fmt(v: BigDecimal): String {
    val (whole, frac) = v.m().removePrefix("-").split('.')
    val grouped = whole.reversed().chunked(3).joinToString("\u202F").reversed()
    return (if (v.signum() < 0) "−" else "") + grouped + "," + frac + "\u00A0КР"
}

fun now(): Instant = Instant.now()
fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.SECONDS).toString()
fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

/** Whole days left until [until], rounded up as the app counts them. */
fun daysLeft(until: Instant): Int {
    val ms = until.toEpochMilli() - System.currentTimeMillis()
    return if (ms <= 0) 0 else ((ms + 86_399_999) / 86_400_000).toInt()
}
