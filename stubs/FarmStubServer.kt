/*
 * Stand-in for the farm backend that the app's ApiService calls, which can't be had here: a small
 * working server on the JDK's HttpServer and Gson, serving only the endpoints that the app calls.
 * It checks passwords and Bearer tokens, issues and renews tokens, keeps each user's reports and
 * tasks in memory, seeded from stubs/seed.json. Start it as the README says.
 */
package farmstub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID

class FarmStubServer(port: Int, private val tokenTtlMillis: Long = 15 * 60_000L, seedFile: File = File("stubs/seed.json")) {

    private class Reply(val code: Int, val body: Any)

    private val gson = Gson()
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val users = list("users")
    private val reports = list("reports")
    private val tasks = list("tasks")
    private var nextReportId = (reports.maxOfOrNull { it["id"].asLong } ?: 0) + 1
    /** Access token to the user's id and the time it expires */
    private val accessTokens = mutableMapOf<String, Pair<Int, Long>>()
    private val refreshTokens = mutableMapOf<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun list(name: String) = seed.getAsJsonArray(name).map { it.asJsonObject }.toMutableList()

    private fun message(text: String) = mapOf("message" to text)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: RuntimeException) {
            Reply(400, message("Bad request: ${e.message}"))
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        val text = exchange.requestBody.reader().readText()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        when (path.joinToString("/")) {
            "auth/login" -> return login(body)
            "auth/refresh" -> return refresh(body)
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (userId, expiry) = accessTokens[token] ?: return Reply(401, message("Unauthorized"))
        if (expiry < System.currentTimeMillis()) return Reply(401, message("Token expired"))
        val user = users.first { it["id"].asInt == userId }
        return when {
            method == "GET" && path == listOf("auth", "profile") -> Reply(200, publicUser(user))
            method == "POST" && path == listOf("auth", "change-password") -> changePassword(user, body)
            method == "GET" && path.size == 1 && path[0] in setOf("lands", "districts", "fields", "inventory", "tractors") ->
                Reply(200, seed[path[0]])
            path[0] == "reports" && path.size <= 2 -> reports(method, path.getOrNull(1)?.toLong(), userId, body)
            method == "GET" && path == listOf("tasks") -> Reply(200, tasks.filter { it["assigned_to"].asInt == userId })
            method == "PATCH" && path.size == 3 && path[0] == "tasks" && path[2] == "complete" ->
                completeTask(path[1].toInt(), userId)
            else -> Reply(404, message("Not found"))
        }
    }

    private fun publicUser(user: JsonObject) = user.deepCopy().apply { remove("password") }

    private fun issueAccessToken(userId: Int) = UUID.randomUUID().toString().also {
        accessTokens[it] = userId to System.currentTimeMillis() + tokenTtlMillis
    }

    private fun login(body: JsonObject): Reply {
        val user = users.find {
            it["username"].asString == body["username"]?.asString && it["password"].asString == body["password"]?.asString
        } ?: return Reply(401, message("Invalid username or password"))
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = user["id"].asInt
        return Reply(200, mapOf(
            "accessToken" to issueAccessToken(user["id"].asInt),
            "refreshToken" to refreshToken,
            "user" to publicUser(user)
        ))
    }

    private fun refresh(body: JsonObject): Reply {
        val refreshToken = body["refreshToken"]?.asString
        val userId = refreshTokens[refreshToken] ?: return Reply(401, message("Invalid refresh token"))
        return Reply(200, mapOf("accessToken" to issueAccessToken(userId), "refreshToken" to refreshToken))
    }

    /** The rule for a new password: at least 6 characters, and not the current one */
    private fun changePassword(user: JsonObject, body: JsonObject): Reply {
        val newPassword = body["newPassword"]?.asString ?: ""
        return when {
            user["password"].asString != body["oldPassword"]?.asString -> Reply(401, message("Wrong current password"))
            newPassword.length < 6 || newPassword == user["password"].asString -> Reply(400, message("Invalid new password"))
            else -> {
                user.addProperty("password", newPassword)
                user.addProperty("mustChangePassword", false)
                Reply(200, message("Password changed"))
            }
        }
    }

    private fun reports(method: String, id: Long?, userId: Int, body: JsonObject): Reply {
        val now = Instant.now().toString()
        if (id == null) return when (method) {
            "GET" -> Reply(200, reports.filter { it["user_id"].asInt == userId })
            "POST" -> Reply(201, body.apply {
                addProperty("id", nextReportId++)
                addProperty("user_id", userId)
                addProperty("status", "PENDING")
                addProperty("created_at", now)
                addProperty("updated_at", now)
            }.also { reports.add(it) })
            else -> Reply(405, message("Method not allowed"))
        }
        val index = reports.indexOfFirst { it["id"].asLong == id && it["user_id"].asInt == userId }
        if (index < 0) return Reply(404, message("Report not found"))
        return when (method) {
            // The request replaces the report's fields; what the server keeps stays
            "PUT" -> Reply(200, body.apply {
                listOf("id", "user_id", "status", "created_at").forEach { add(it, reports[index][it]) }
                addProperty("updated_at", now)
            }.also { reports[index] = it })
            "DELETE" -> {
                reports.removeAt(index)
                Reply(200, message("Report deleted"))
            }
            else -> Reply(405, message("Method not allowed"))
        }
    }

    private fun completeTask(id: Int, userId: Int): Reply {
        val task = tasks.find { it["id"].asInt == id && it["assigned_to"].asInt == userId }
            ?: return Reply(404, message("Task not found"))
        task.addProperty("status", "completed")
        task.addProperty("completed_at", Instant.now().toString())
        return Reply(200, task)
    }
}

/**
 * Serves on the port that the app's api_base_url setting names; -Dstub.tokenTtlSeconds sets how long
 * an access token lives.
 */
fun main() {
    val setting = File("src/main/res/values/strings.xml").readText()
    val port = Regex("""api_base_url"[^>]*>[^<]*:(\d+)""").find(setting)!!.groupValues[1].toInt()
    FarmStubServer(port, System.getProperty("stub.tokenTtlSeconds", "900").toLong() * 1000).start()
    println("Farm stub server on port $port")
}
