/*
 * Stand-in of the SELBEMEX API server, for local runs and tests: in memory, on the JDK's HTTP
 * server, bound to 127.0.0.1. Every answer is a JSON object; a refused request answers a 4xx status
 * with {code, message}. Each feature file adds its routes and its seeded records.
 */
package com.selbemex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class StubError(val status: Int, val code: String, message: String) : Exception(message)

class Call(
    val method: String,
    val params: List<String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: JsonObject,
) {
    fun query(name: String): String = query[name].orEmpty()
    fun text(name: String): String = (body[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
}

private class Route(val method: String, val pattern: Regex, val handler: (Call) -> JsonObject)

class StubServer(port: Int = 8091) {
    private val routes = mutableListOf<Route>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The stand-in of the mail service: every message the API would send, newest last. */
    val mailbox = mutableListOf<String>()
    var now: () -> Instant = Instant::now

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
        route("GET", "/readyz") { obj("status" to "ready") }
        meRoutes()
        val users = seedUsers(now())
        userRoutes(users)
        passengerRoutes(seedPassengerRides(now()))
        announcementRoutes()
        hereUsageRoutes()
        adminRoutes(users)
        workAreaRoutes()
        zoneAdminRoutes()
        operationalBaseRoutes()
    }

    /** A path pattern with `{}` for each segment that the handler receives in Call.params. */
    fun route(method: String, path: String, handler: (Call) -> JsonObject) {
        routes += Route(method, Regex(Regex.escape(path).replace("{}", "\\E([^/]+)\\Q")), handler)
    }

    fun mail(text: String) {
        synchronized(mailbox) { mailbox += text }
        println("[mail] $text")
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val path = exchange.requestURI.rawPath
            val matches = routes.filter { it.pattern.matches(path) }
            val route = matches.firstOrNull { it.method == exchange.requestMethod }
                ?: throw if (matches.isEmpty()) StubError(404, "not_found", "No existe $path.") else StubError(405, "method_not_allowed", "Método no admitido.")
            val params = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else runCatching { Json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw StubError(400, "invalid_json", "El cuerpo no es un objeto JSON.") }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            200 to synchronized(this) { route.handler(Call(exchange.requestMethod, params, query, headers, body)) }
        } catch (error: StubError) {
            error.status to obj("code" to error.code, "message" to error.message)
        } catch (error: Exception) {
            500 to obj("code" to "internal", "message" to (error.message ?: error.toString()))
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun fail(status: Int, code: String, message: String): Nothing = throw StubError(status, code, message)

/** A JSON object from Kotlin values: strings, numbers, booleans, null, lists, maps and JSON. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8091).start()
    println("SELBEMEX API stand-in listening on ${server.url}")
}
