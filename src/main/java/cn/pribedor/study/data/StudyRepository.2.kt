package cn.pribedor.study.data

import android.content.Context
import android.os.SystemClock
import androidx.room.Room
import androidx.room.withTransaction
import cn.pribedor.study.core.StudyEvent
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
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
     * Each server address and user pair gets its own database file and shares one sync lock keyed
     * by this hash.
     */
    private val namespace = MessageDigest.getInstance("SHA-256")
        .digest("${api.session.address}|${api.session.userId}".toByteArray())
        .joinToString("") { "%02x".format(it) }
    val database = Room.databaseBuilder(context.applicationContext, StudyDatabase::class.java, "study-$namespace.db").build()
    val dao = database.dao()
    val events: Flow<List<StudyEvent>> = dao.observe().map { rows -> rows.map { it.event() } }
    val hydrated = MutableStateFlow(!api.session.hasHistory)
    val syncing = MutableStateFlow(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Repositories for the same account share this mutex through the companion map, so their syncs
     * never overlap.
     */
    private val syncLock = syncLocks.computeIfAbsent(namespace) { Mutex() }

    init {
        scope.launch { if (dao.meta("restore_complete") == "true") hydrated.value = true }
    }

    suspend fun append(event: StudyEvent) = append(listOf(event))

    suspend fun append(events: List<StudyEvent>) {
        database.withTransaction { appendEvents(events, dao) }
    }

    suspend fun all() = dao.all().map { it.event() }

    suspend fun record(kind: String, entity: String, payload: JSONObject) = append(StudyEvent(kind = kind, entity = entity, payloadJson = payload.toString()))

    companion object {
        private val syncLocks = ConcurrentHashMap<String, Mutex>()
    }

    private suspend fun pull(): Long {
        var acceptedTime = System.currentTimeMillis()
        do {
            val cursor = dao.meta("cursor") ?: "0"
            val body = api.call("/v1/sync/pull?cursor=$cursor")
            database.withTransaction {
                applyPulled(body.getJSONArray("events"), body, dao)
            }
            acceptedTime = body.getLong("server_time")
            // The server time is paired with boot-relative elapsed time, which later lets it be
            // compared against a clock the user cannot adjust.
            dao.putMeta(MetaRow("clock_anchor", JSONObject().put("server", acceptedTime).put("elapsed", SystemClock.elapsedRealtime()).put("identity", DeviceClock.identity(context)).toString()))
        } while (body.getBoolean("has_more"))
        return acceptedTime
    }

    // Unsent events stamped more than five minutes past the server time are shifted back.
    private suspend fun repairFutureUnsent(serverTime: Long) {
        val pending = dao.all().filterNot(EventRow::uploaded)
        val future = pending.filter { it.occurredAt > serverTime + 300_000 || (it.kind == "session" && JSONObject(it.payload).optLong("end") > serverTime + 300_000) }
        if (future.isEmpty()) return
        // The shift runs from the server time to the later of now and the latest future stamp.
        // With a server time of 1,000,000,000, a latest stamp of 1,000,900,000 and now at
        // 1,000,600,000, the shift is 900,000.
        val localShift = maxOf(System.currentTimeMillis(), future.maxOf { maxOf(it.occurredAt, if (it.kind == "session") JSONObject(it.payload).optLong("end") else 0L) }) - serverTime
        database.withTransaction { repairFuture(future, localShift, serverTime, dao) }
    }

    suspend fun sync() {
        syncLock.withLock {
        syncing.value = true
        try {
            val acceptedTime = pull()
            dao.putMeta(MetaRow("restore_complete", "true"))
            hydrated.value = true
            // This runs after the pull so it uses fresh server time, and before the push so future
            // stamps are not uploaded.
            repairFutureUnsent(acceptedTime)
            var pending = dao.outbox()
            while (pending.isNotEmpty()) {
                // Each push request holds at least one row and stays under about 2.5 MB otherwise.
                val request = mutableListOf<EventRow>()
                var requestBytes = 0
                for (row in pending) {
                    // Each row is counted at its payload size plus 500 bytes of assumed envelope.
                    val encodedBytes = row.payload.toByteArray().size + 500
                    if (request.isNotEmpty() && requestBytes + encodedBytes > 2_500_000) break
                    request += row
                    requestBytes += encodedBytes
                }
                val answer = api.call("/v1/sync/push", JSONObject().put("events", JSONArray(request.map { it.event().wire() })))
                val accepted = answer.getJSONArray("accepted")
                dao.acknowledge(List(accepted.length()) { accepted.getString(it) })
                pending = dao.outbox()
            }
            // A second pull fetches what the server produced from the push.
            pull()
            dao.putMeta(MetaRow("partner", api.call("/v1/partner/summary?timezone=${URLEncoder.encode(ZoneId.systemDefault().id, "UTF-8")}").toString()))
            dao.putMeta(MetaRow("ai_reviews", api.call("/v1/ai/reviews").toString()))
            dao.putMeta(MetaRow("last_sync", System.currentTimeMillis().toString()))
            dao.putMeta(MetaRow("sync_error", ""))
        } catch (error: Exception) {
            // Errors other than ApiFailure store a fixed message. The error is rethrown so the
            // caller still sees the failure.
            dao.putMeta(MetaRow("sync_error", if (error is ApiFailure) error.message ?: "" else "网络连接未完成，学习记录仍保存在本机"))
            throw error
        } finally {
            syncing.value = false
        }
        }
    }

    fun close() {
        // The scope is cancelled first so the init read does not run against a closed database.
        scope.cancel()
        database.close()
    }
}
