package cn.pribedor.study.data

import cn.pribedor.study.BuildConfig
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.localDate
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class StudyRepository(val dao: StudyDao) {
    val events: Flow<List<StudyEvent>> = dao.events().map { rows -> rows.map { it.event() } }
    suspend fun append(events: List<StudyEvent>) {
        events.forEach { raw ->
            // Keep events of these kinds strictly ordered after the latest stored one for the same entity
            val event = if (raw.kind in setOf("bookmark", "note", "plan", "draft", "goal", "exam")) {
                val latest = dao.latestTime(raw.kind, raw.entityId)
                // Example: stored latest 1000 and incoming 900 gives 1001.
                if (latest != null && raw.occurredAt <= latest) raw.copy(occurredAt = latest + 1) else raw
            } else raw
            // Rows are inserted one at a time so a later event in the same batch sees this one in
            // latestTime.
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
            // The shifted time is clamped so it never goes below zero.
            val repaired = (row.occurredAt - shift).coerceAtLeast(0)
            // A second repair keeps the first recorded time.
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
                // The day offset follows the local-date change of the event. An event shifted back
                // across two local midnights gives -2, and the plan date moves back two days.
                val delta = java.time.temporal.ChronoUnit.DAYS.between(localDate(row.occurredAt), localDate(repaired))
                val repairedDate = java.time.LocalDate.parse(oldDate).plusDays(delta).toString()
                payload.put("date", repairedDate)
                // Only an entity id that starts with the old date is renamed. The rest of the id
                // is kept, and the old id is saved in the payload.
                if (row.entityId.startsWith("$oldDate:")) {
                    newEntity = repairedDate + row.entityId.removePrefix(oldDate)
                    payload.put("_original_entity_id", row.entityId)
                }
            }
            dao.repairUnsent(row.id, repaired, payload.toString(), newEntity)
        }
        dao.putMeta(
            MetaRow(
                "clock_warning",
                "已按服务器时间校正 ${future.size} 条异常未来记录，原时间已保留在事件内。请校准手机时间后继续学习。"
            )
        )
    }

    suspend fun markSent(ids: List<String>) = dao.acknowledge(ids)

    suspend fun pull(lastCursor: Long, deviceId: String?): Long {
        // With no endpoint or token configured, the cursor is returned unchanged.
        val endpoint = BuildConfig.API_BASE_URL.ifBlank { return lastCursor }
        val url = URL("$endpoint/v1/sync?cursor=$lastCursor")
        val auth = BuildConfig.SYNC_TOKEN.takeIf { it.isNotBlank() }
        if (auth == null) return lastCursor
        val response = call(url, "GET", auth, null)
        val array = response.getJSONArray("events")
        val rows = (0 until array.length()).map { EventRow.from(StudyEvent.fromWire(array.getJSONObject(it)), true) }
        dao.insert(rows)
        // Pulled rows are acknowledged the same way as uploaded ones.
        dao.acknowledge(rows.map { it.id })
        dao.putMeta(MetaRow("cursor", response.getLong("cursor").toString()))
        return response.getLong("cursor")
    }

    suspend fun uploadOutbox(deviceId: String?): Int {
        val endpoint = BuildConfig.API_BASE_URL.ifBlank { return 0 }
        val auth = BuildConfig.SYNC_TOKEN.takeIf { it.isNotBlank() } ?: return 0
        val events = outbox().ifEmpty { return 0 }
        val response = call(
            URL("$endpoint/v1/events/batch"), "POST", auth,
            JSONObject().apply { put("device_id", deviceId ?: "android"); put("events", JSONArray(events.map { it.wire() })) }
        )
        // Only ids the server accepted are acknowledged. Any others stay unacknowledged.
        markSent(response.getJSONArray("accepted").let { acc -> (0 until acc.length()).map { acc.getString(it) } })
        if (response.has("server_time")) {
            val skew = response.getLong("server_time") - System.currentTimeMillis()
            // A skew under one minute clears the warning by storing an empty string.
            if (abs(skew) >= 60_000L) {
                dao.putMeta(MetaRow("clock_warning", "你的手机时间与服务器相差 ${abs(skew) / 60_000} 分钟。所有学习时间均已按服务器时间保存，请校准手机时间以免影响提醒和复习。"))
            } else dao.putMeta(MetaRow("clock_warning", ""))
        }
        return response.getInt("accepted_count")
    }

    private fun call(url: URL, method: String, token: String, body: JSONObject?): JSONObject =
        (url.openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
            try {
                body?.toString()?.let { bytes -> outputStream.use { it.write(bytes.toByteArray()) } }
                // Any non-2xx status throws. The connection is closed either way.
                val text = if (responseCode in 200..299) inputStream.bufferedReader().use { it.readText() }
                else throw IOException("sync $responseCode")
                JSONObject(text)
            } finally {
                disconnect()
            }
        }
}
