/*
 * Keeps a per-account event log in a Room database and exchanges it with a server. Local writes go
 * through transactions that keep some kinds strictly ordered per entity. sync() holds a mutex
 * shared by every repository for the same account, then pulls all pages, marks the restore as
 * complete, shifts unsent rows stamped in the future, pushes the outbox in size-bounded requests,
 * pulls again, and caches summaries and status in meta rows. The hydrated and syncing flows expose
 * progress. A second path, pull(lastCursor, deviceId) and uploadOutbox, calls a build-configured
 * endpoint over HttpURLConnection and returns early when the endpoint or token is blank.
 */
package cn.pribedor.study.data

import android.content.Context
import android.os.SystemClock
import androidx.room.Room
import androidx.room.withTransaction
import cn.pribedor.study.BuildConfig
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.localDate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class StudyRepository(private val context: Context, val api: Api) {
    /**
     * Hex SHA-256 of address and user id, so each server and user pair gets its own database file
     * and its own sync lock.
     */
    private val namespace = MessageDigest.getInstance("SHA-256")
        .digest("${api.session.address}|${api.session.userId}".toByteArray())
        .joinToString("") { "%02x".format(it) }
    val database = Room.databaseBuilder(context.applicationContext, StudyDatabase::class.java, "study-$namespace.db").build()
    val dao = database.dao()
    val events: Flow<List<StudyEvent>> = dao.observe().map { rows -> rows.map { it.event() } }
    /**
     * Starts true when the session has no history. Otherwise it turns true once the meta row
     * restore_complete reads "true", either at startup or after the first pull inside sync().
     */
    val hydrated = MutableStateFlow(!api.session.hasHistory)
    val syncing = MutableStateFlow(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * computeIfAbsent hands the same Mutex to every instance with this namespace, so two
     * repositories for one account never sync at once.
     */
    private val syncLock = syncLocks.computeIfAbsent(namespace) { Mutex() }

    init {
        // Runs asynchronously on the IO scope, so hydrated can still be false just after
        // construction.
        scope.launch { if (dao.meta("restore_complete") == "true") hydrated.value = true }
    }

    suspend fun append(event: StudyEvent) = append(listOf(event))

    suspend fun append(events: List<StudyEvent>) {
        // One transaction covers the whole list, so a failing insert leaves none of these events
        // stored.
        database.withTransaction { appendEvents(events, dao) }
    }

    suspend fun all() = dao.all().map { it.event() }

    suspend fun record(kind: String, entity: String, payload: JSONObject) = append(StudyEvent(kind = kind, entityId = entity, payload = payload.toString()))

    companion object {
        private val syncLocks = ConcurrentHashMap<String, Mutex>()
    }

    private suspend fun pull(): Long {
        // The loop body runs at least once, so the value returned is always the last page's
        // server_time.
        var acceptedTime = System.currentTimeMillis()
        do {
            // The cursor is re-read on every pass because applyPulled stores the next cursor in
            // the same transaction as that page's rows.
            val cursor = dao.meta("cursor") ?: "0"
            val body = api.call("/v1/sync/pull?cursor=$cursor")
            database.withTransaction {
                applyPulled(body.getJSONArray("events"), body, dao)
            }
            acceptedTime = body.getLong("server_time")
            // Pairs the server time with elapsedRealtime and the device identity after every page.
            dao.putMeta(MetaRow("clock_anchor", JSONObject().put("server", acceptedTime).put("elapsed", SystemClock.elapsedRealtime()).put("identity", DeviceClock.identity(context)).toString()))
        } while (body.getBoolean("has_more"))
        return acceptedTime
    }

    // Unsent events stamped more than five minutes past the server time are shifted back.
    private suspend fun repairFutureUnsent(serverTime: Long) {
        val pending = dao.all().filterNot(EventRow::uploaded)
        // 300_000 ms is five minutes. Session rows also count when their payload end lies past
        // that limit.
        val future = pending.filter { it.occurredAt > serverTime + 300_000 || (it.kind == "session" && JSONObject(it.payload).optLong("end") > serverTime + 300_000) }
        if (future.isEmpty()) return
        // Example: server 1_000_000_000, local now 1_000_900_000, latest future stamp
        // 1_001_200_000 gives a shift of 1_200_000. That shift moves the latest stamp back exactly
        // to the server time.
        val localShift = maxOf(System.currentTimeMillis(), future.maxOf { maxOf(it.occurredAt, if (it.kind == "session") JSONObject(it.payload).optLong("end") else 0L) }) - serverTime
        database.withTransaction { repairFutureUnsent(future, localShift, serverTime) }
    }

    suspend fun sync() {
        syncLock.withLock {
        syncing.value = true
        try {
            val acceptedTime = pull()
            // Written only after a full pull has succeeded, so a failed first pull leaves
            // hydration pending.
            dao.putMeta(MetaRow("restore_complete", "true"))
            hydrated.value = true
            repairFutureUnsent(acceptedTime)
            var pending = dao.outbox()
            while (pending.isNotEmpty()) {
                // Each push request holds at least one row and stays under about 2.5 MB otherwise.
                val request = mutableListOf<EventRow>()
                var requestBytes = 0
                for (row in pending) {
                    // Adds 500 bytes per row as an envelope allowance. With 1.2 MB payloads, two
                    // rows total 2_401_000 and a third would pass 2_500_000, so the request holds
                    // two rows. An oversized single row is still sent alone.
                    val encodedBytes = row.payload.toByteArray().size + 500
                    if (request.isNotEmpty() && requestBytes + encodedBytes > 2_500_000) break
                    request += row
                    requestBytes += encodedBytes
                }
                val answer = api.call("/v1/sync/push", JSONObject().put("events", JSONArray(request.map { it.event().wire() })))
                val accepted = answer.getJSONArray("accepted")
                // The loop ends only when dao.outbox() comes back empty after acknowledging the
                // accepted ids.
                dao.acknowledge(List(accepted.length()) { accepted.getString(it) })
                pending = dao.outbox()
            }
            // A second pull picks up what the server holds after the push.
            pull()
            dao.putMeta(MetaRow("partner", api.call("/v1/partner/summary?timezone=${URLEncoder.encode(ZoneId.systemDefault().id, "UTF-8")}").toString()))
            dao.putMeta(MetaRow("ai_reviews", api.call("/v1/ai/reviews").toString()))
            dao.putMeta(MetaRow("last_sync", System.currentTimeMillis().toString()))
            dao.putMeta(MetaRow("sync_error", ""))
        } catch (error: Exception) {
            // An ApiFailure's message is stored as it is, and any other exception gets a fixed
            // local message. The error is rethrown in both cases.
            dao.putMeta(MetaRow("sync_error", if (error is ApiFailure) error.message ?: "" else "网络连接未完成，学习记录仍保存在本机"))
            throw error
        } finally {
            syncing.value = false
        }
        }
    }

    fun close() {
        // The scope is cancelled first, then the database is closed.
        scope.cancel()
        database.close()
    }

    private suspend fun appendEvents(events: List<StudyEvent>, dao: StudyDao) {
        events.forEach { raw ->
            // Keep events of these kinds strictly ordered after the latest stored one for the same entity
            val event = if (raw.kind in setOf("bookmark", "note", "plan", "draft", "goal", "exam")) {
                val latest = dao.latestTime(raw.kind, raw.entityId)
                // Example: latest 1000 and raw 1000 or 999 both become 1001. Rows are inserted one
                // at a time, so a later event in the same batch sees an earlier one.
                if (latest != null && raw.occurredAt <= latest) raw.copy(occurredAt = latest + 1) else raw
            } else raw
            dao.insert(listOf(EventRow.from(event)))
        }
    }

    suspend fun outbox(): List<StudyEvent> = dao.outbox().map { it.event() }
    suspend fun futureOutbox(threshold: Long): List<EventRow> = dao.futureOutbox(threshold)
    suspend fun clockSkew(): Long = dao.getMeta("clock_skew_ms")?.value?.toLongOrNull() ?: 0L
    suspend fun clockWarning(): String? = dao.getMeta("clock_warning")?.value
    suspend fun repairFutureUnsent(future: List<EventRow>, shift: Long, serverTime: Long) {
        future.forEach { row ->
            val payload = JSONObject(row.payload)
            val repaired = (row.occurredAt - shift).coerceAtLeast(0)
            // Set only the first time, so repeated repairs keep the earliest stamp.
            if (!payload.has("_original_occurred_at")) payload.put("_original_occurred_at", row.occurredAt)
            payload.put("_time_corrected_at", serverTime)
            // Only shift absolute timestamps that lie within 12 hours of the event time
            listOf("start", "end", "started_at", "section_started_at", "deadline").forEach { key ->
                if (payload.has(key) && payload.optLong(key) > 5 * 60_000L && abs(payload.getLong(key) - row.occurredAt) <= 12 * 3_600_000L) {
                    payload.put(key, (payload.getLong(key) - shift).coerceAtLeast(0))
                }
            }
            var newEntity: String? = null
            if (row.kind == "plan" && payload.has("date")) {
                val oldDate = payload.getString("date")
                // Counts whole local days between the old and repaired times. A repair that
                // crosses back over one midnight gives -1, which moves the plan date back one day.
                val delta = java.time.temporal.ChronoUnit.DAYS.between(row.occurredAt.localDate(), repaired.localDate())
                val repairedDate = java.time.LocalDate.parse(oldDate).plusDays(delta).toString()
                payload.put("date", repairedDate)
                // The entity id is rewritten only when it starts with the old date and a colon.
                // Otherwise newEntity stays null.
                if (row.entityId.startsWith("$oldDate:")) {
                    newEntity = repairedDate + row.entityId.removePrefix(oldDate)
                    payload.put("_original_entity_id", row.entityId)
                }
            }
            dao.repairUnsent(row.id, repaired, payload.toString(), newEntity)
        }
        // The warning text includes the count of repaired rows.
        dao.putMeta(
            MetaRow(
                "clock_warning",
                "已按服务器时间校正 ${future.size} 条异常未来记录，原时间已保留在事件内。请校准手机时间后继续学习。"
            )
        )
    }

    suspend fun markSent(ids: List<String>) = dao.acknowledge(ids)

    suspend fun pull(lastCursor: Long, deviceId: String?): Long {
        // ifBlank's lambda returns from pull itself, so a blank base URL or token hands back
        // lastCursor untouched.
        val endpoint = BuildConfig.API_BASE_URL.ifBlank { return lastCursor }
        val url = URL("$endpoint/v1/sync?cursor=$lastCursor")
        val auth = BuildConfig.SYNC_TOKEN.takeIf { it.isNotBlank() }
        if (auth == null) return lastCursor
        val response = call(url, "GET", auth, null)
        val array = response.getJSONArray("events")
        // Runs without the transaction that the private pull wraps around applyPulled.
        applyPulled(array, response, dao)
        return response.getLong("cursor")
    }

    private suspend fun applyPulled(array: JSONArray, response: JSONObject, dao: StudyDao) {
        // Pulled rows are built with the second flag true and then passed to the same acknowledge
        // call used for server-accepted pushes.
        val rows = (0 until array.length()).map { EventRow.from(StudyEvent.fromWire(array.getJSONObject(it)), true) }
        dao.insert(rows)
        dao.acknowledge(rows.map { it.id })
        dao.putMeta(MetaRow("cursor", response.getLong("cursor").toString()))
    }

    suspend fun uploadOutbox(deviceId: String?): Int {
        val endpoint = BuildConfig.API_BASE_URL.ifBlank { return 0 }
        val auth = BuildConfig.SYNC_TOKEN.takeIf { it.isNotBlank() } ?: return 0
        // An empty outbox returns 0 before any network call.
        val events = outbox().ifEmpty { return 0 }
        val response = call(
            URL("$endpoint/v1/events/batch"), "POST", auth,
            JSONObject().apply { put("device_id", deviceId ?: "android"); put("events", JSONArray(events.map { it.wire() })) }
        )
        markSent(response.getJSONArray("accepted").let { acc -> (0 until acc.length()).map { acc.getString(it) } })
        if (response.has("server_time")) {
            // Example: server 150_000 ms ahead gives a warning of 2 minutes. Any skew under 60_000
            // ms in either direction clears the warning to an empty string.
            val skew = response.getLong("server_time") - System.currentTimeMillis()
            if (abs(skew) >= 60_000L) {
                dao.putMeta(MetaRow("clock_warning", "你的手机时间与服务器相差 ${abs(skew) / 60_000} 分钟。所有学习时间均已按服务器时间保存，请校准手机时间以免影响提醒和复习。"))
            } else dao.putMeta(MetaRow("clock_warning", ""))
        }
        // Returns the server's accepted_count, not the number of ids marked sent.
        return response.getInt("accepted_count")
    }

    /**
     * Any status outside 200..299 throws IOException naming the code. disconnect runs in finally
     * on both paths.
     */
    private fun call(url: URL, method: String, token: String, body: JSONObject?): JSONObject =
        (url.openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
            try {
                // The body is written only when present, and doOutput was set for it above.
                body?.toString()?.let { bytes -> outputStream.use { it.write(bytes.toByteArray()) } }
                val text = if (responseCode in 200..299) inputStream.bufferedReader().use { it.readText() }
                else throw IOException("sync $responseCode")
                JSONObject(text)
            } finally {
                disconnect()
            }
        }
}
