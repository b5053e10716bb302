/*
 * Stand-in for the app's own backend (the HTTPS service behind BuildConfig.DEFAULT_SERVER, which
 * can't be had here): a small working server on the JDK's com.sun.net.httpserver and org.json,
 * started in-process on 127.0.0.1 by the tests and by the start. It serves only what the app
 * calls: accounts and tokens, event sync, the partner summary, AI reviews (StandInGrader stands in
 * for the outside grader), the paper library, app releases and resource packs (StandInLibrary).
 * The two fixed accounts, each the other's partner, come from accounts.json beside this class.
 *
 * Wire shapes (the app reads them in LoginSession.from, StudyRepository.sync, OverviewScreen,
 * ReviewReportView, OnlineLibrary, UpdateScreen and DownloadWorker):
 * - login and refresh answer {user_id, access_token, refresh_token, expires_in (seconds),
 *   server_time}; login adds {name, has_history}. Errors are {detail} with the status.
 * - pull answers {events: [StudyEvent.wire()], cursor, server_time, has_more}; push takes {events}
 *   and answers {accepted: [id], server_time}.
 */
package cn.pribedor.study.stubs

import cn.pribedor.study.core.Planner
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.StudyTime
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) : AutoCloseable {
    class Account(val userId: String, val username: String, val password: String, val name: String, val partner: String)
    private class Grant(val userId: String, val access: String, val refresh: String, @Volatile var expires: Long)
    private class Failure(val status: Int, message: String) : Exception(message)

    val accounts = JSONObject(resource("accounts.json").toString(Charsets.UTF_8)).getJSONArray("accounts").let { list ->
        List(list.length()) { list.getJSONObject(it).run { Account(getString("user_id"), getString("username"), getString("password"), getString("name"), getString("partner")) } }
    }
    private val accessSeconds = 3600L
    private val pageSize = 200
    val library = StandInLibrary()
    private val grants = ConcurrentHashMap<String, Grant>()
    private val refreshes = ConcurrentHashMap<String, Grant>()
    private val events = HashMap<String, MutableList<JSONObject>>()
    private val reviews = HashMap<String, LinkedHashMap<String, JSONObject>>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val address get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.start()
    }

    override fun close() = http.stop(0)

    /** The events an account has pushed, in arrival order. */
    fun events(userId: String): List<StudyEvent> = synchronized(this) { events[userId].orEmpty().map(StudyEvent::fromWire) }

    /** Every access token issued so far stops working at once, as when it expires on the server first. */
    fun expireAccess() = grants.values.forEach { it.expires = 0 }

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.path
            val query = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = if (x.requestMethod == "POST") runCatching { JSONObject(x.requestBody.readBytes().toString(Charsets.UTF_8)) }
                .getOrElse { throw Failure(400, "请求格式错误") } else null
            if (body != null && path == "/v1/auth/login") return json(x, login(body))
            if (body != null && path == "/v1/auth/refresh") return json(x, refresh(body))
            if (path == "/health") {
                if (x.requestHeaders.containsKey("Authorization")) user(x)
                return json(x, JSONObject().put("status", "ok").put("server_time", System.currentTimeMillis()))
            }
            val user = user(x)
            val parts = path.removePrefix("/").split('/')
            when {
                body != null && path == "/v1/auth/logout" -> {
                    grants.remove(bearer(x))?.let { refreshes.remove(it.refresh) }
                    json(x, JSONObject().put("ok", true))
                }
                body == null && path == "/v1/sync/pull" -> json(x, pull(user, query["cursor"]?.toIntOrNull() ?: throw Failure(400, "游标无效")))
                body != null && path == "/v1/sync/push" -> json(x, push(user, body.getJSONArray("events")))
                body == null && path == "/v1/partner/summary" -> json(x, partner(user, query["timezone"] ?: "UTC"))
                body != null && parts.size == 4 && parts[1] == "ai" && parts[3] == "review" && parts[2] in listOf("writing", "translation") -> json(x, review(user, parts[2], body))
                body == null && path == "/v1/ai/reviews" -> json(x, JSONObject().put("reviews", JSONArray(synchronized(this) { reviews[user]?.values?.toList().orEmpty() })))
                body == null && path == "/v1/library/catalog" -> json(x, library.catalog())
                body == null && parts.size == 4 && parts[1] == "library" && parts[2] == "papers" -> json(x, library.paper(parts[3]) ?: throw Failure(404, "资料不存在"))
                body == null && parts.size == 5 && parts[1] == "library" && parts[2] == "files" -> file(x, library.file(parts[3], parts[4]))
                body == null && path == "/v1/app/releases/latest" -> json(x, library.latest())
                body == null && parts.size == 5 && parts[1] == "app" && parts[3] == "apk" -> file(x, library.apk(parts[4]))
                body == null && parts.size == 3 && parts[1] == "resources" -> file(x, library.pack(parts[2]))
                else -> throw Failure(404, "未找到")
            }
        } catch (failure: Failure) {
            json(x, JSONObject().put("detail", failure.message), failure.status)
        } catch (error: org.json.JSONException) {
            json(x, JSONObject().put("detail", "请求格式错误"), 400)
        } catch (error: RuntimeException) {
            error.printStackTrace()
            json(x, JSONObject().put("detail", "服务器内部错误"), 500)
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts.firstOrNull { it.username == body.optString("username") && it.password == body.optString("password") }
            ?: throw Failure(401, "用户名或密码错误")
        return grant(account.userId).put("name", account.name).put("has_history", synchronized(this) { !events[account.userId].isNullOrEmpty() })
    }

    private fun refresh(body: JSONObject): JSONObject {
        // Refresh tokens rotate: each one works once.
        val old = refreshes.remove(body.optString("refresh_token")) ?: throw Failure(401, "登录已失效，请重新登录")
        grants.remove(old.access)
        return grant(old.userId)
    }

    private fun grant(userId: String): JSONObject {
        val grant = Grant(userId, token(), token(), System.currentTimeMillis() + accessSeconds * 1000)
        grants[grant.access] = grant
        refreshes[grant.refresh] = grant
        return JSONObject().put("user_id", userId).put("access_token", grant.access).put("refresh_token", grant.refresh)
            .put("expires_in", accessSeconds).put("server_time", System.currentTimeMillis())
    }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun bearer(x: HttpExchange) = x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
    private fun user(x: HttpExchange) = grants[bearer(x)]?.takeIf { it.expires > System.currentTimeMillis() }?.userId
        ?: throw Failure(401, "登录已过期，请重新登录")

    /** The cursor is the count of the account's events already pulled. */
    private fun pull(user: String, cursor: Int) = synchronized(this) {
        val stored = events[user].orEmpty()
        val page = stored.drop(cursor).take(pageSize)
        JSONObject().put("events", JSONArray(page)).put("cursor", cursor + page.size)
            .put("server_time", System.currentTimeMillis()).put("has_more", cursor + page.size < stored.size)
    }

    /** Idempotent by event id: a resent event is accepted again and stored once. */
    private fun push(user: String, array: JSONArray) = synchronized(this) {
        val stored = events.getOrPut(user) { mutableListOf() }
        val accepted = JSONArray()
        for (i in 0 until array.length()) {
            val event = StudyEvent.fromWire(array.getJSONObject(i))
            if (stored.none { it.getString("id") == event.id }) stored += event.wire()
            accepted.put(event.id)
        }
        JSONObject().put("accepted", accepted).put("server_time", System.currentTimeMillis())
    }

    /**
     * The partner's last 30 local days in the asked zone: session intervals merged per day, the
     * weighted completion of that day's plan tasks, and overall progress as the weighted completion
     * of every task planned up to that day.
     */
    private fun partner(user: String, timezone: String): JSONObject {
        val zone = runCatching { ZoneId.of(timezone) }.getOrElse { throw Failure(400, "时区无效") }
        val partner = accounts.first { it.userId == accounts.first { account -> account.userId == user }.partner }
        val stored = events(partner.userId)
        val daily = StudyTime.daily(StudyTime.intervals(stored), zone)
        val tasks = Planner.current(stored)
        val today = LocalDate.now(zone)
        val rows = (29 downTo 0).map { today.minusDays(it.toLong()).toString() }.map { date ->
            JSONObject().put("date", date).put("effective_minutes", daily.getOrDefault(LocalDate.parse(date), 0L) / 60_000.0)
                .put("task_completion", Planner.completion(tasks.filter { it.date == date }))
                .put("overall_progress", Planner.completion(tasks.filter { it.date <= date }))
        }
        return JSONObject().put("name", partner.name).put("streak_days", StudyTime.streak(daily, today))
            .put("daily", JSONArray(rows)).put("as_of", System.currentTimeMillis())
    }

    /** Keyed by request_id, which is also the review's id; a repeated id returns the stored review unless it failed. */
    private fun review(user: String, kind: String, body: JSONObject): JSONObject {
        val requestId = body.getString("request_id").ifBlank { throw Failure(400, "缺少提交编号") }
        synchronized(this) { reviews[user]?.get(requestId) }?.takeIf { it.getString("status") == "complete" }?.let { return it }
        val review = JSONObject().put("id", requestId).put("request_id", requestId).put("kind", kind)
            .put("prompt_id", body.getString("prompt_id")).put("prompt", body.getString("prompt")).put("original", body.getString("original"))
            .put("created_at", System.currentTimeMillis())
        val report = StandInGrader.report(kind, body.getString("prompt"), body.getString("original"))
        if (report == null) review.put("status", "failed").put("error", "未识别到英文内容，无法批改。请用英文作答后重试。")
        else review.put("status", "complete").put("error", "").put("report", report)
        synchronized(this) { reviews.getOrPut(user) { LinkedHashMap() }[requestId] = review }
        return review
    }

    private fun json(x: HttpExchange, body: JSONObject, status: Int = 200) {
        val bytes = body.toString().toByteArray()
        x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    /** Honours "Range: bytes=N-" (and N-M): 206 from N, 416 past the end. */
    private fun file(x: HttpExchange, bytes: ByteArray?) {
        bytes ?: throw Failure(404, "文件不存在")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(x.requestHeaders.getFirst("Range").orEmpty())
        x.responseHeaders.set("Accept-Ranges", "bytes")
        if (range == null) {
            x.sendResponseHeaders(200, bytes.size.toLong())
            return x.responseBody.use { it.write(bytes) }
        }
        val start = range.groupValues[1].toLong()
        if (start >= bytes.size) {
            x.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return x.sendResponseHeaders(416, -1)
        }
        val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        x.responseHeaders.set("Content-Range", "bytes $start-$end/${bytes.size}")
        x.sendResponseHeaders(206, end - start + 1)
        x.responseBody.use { it.write(bytes, start.toInt(), (end - start + 1).toInt()) }
    }

    companion object {
        fun resource(name: String): ByteArray = StandInServer::class.java.getResourceAsStream(name)?.use { it.readBytes() }
            ?: error("stand-in data $name is missing from the test class path")
    }
}
