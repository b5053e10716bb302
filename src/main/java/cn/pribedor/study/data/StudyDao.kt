package cn.pribedor.study.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StudyDao {
    /** An id already stored keeps its row, so a pulled copy of a local event changes nothing. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(rows: List<EventRow>)

    @Query("SELECT MAX(occurredAt) FROM events WHERE kind = :kind AND entityId = :entityId")
    suspend fun latestTime(kind: String, entityId: String): Long?

    @Query("SELECT * FROM events WHERE uploaded = 0 ORDER BY occurredAt, id")
    suspend fun outbox(): List<EventRow>

    @Query("SELECT COUNT(*) FROM events WHERE uploaded = 0")
    fun outboxCount(): Flow<Int>

    @Query("SELECT * FROM events WHERE uploaded = 0 AND occurredAt > :threshold ORDER BY occurredAt, id")
    suspend fun futureOutbox(threshold: Long): List<EventRow>

    @Query("SELECT * FROM events ORDER BY occurredAt, id")
    suspend fun all(): List<EventRow>

    @Query("SELECT * FROM events ORDER BY occurredAt, id")
    fun observe(): Flow<List<EventRow>>

    @Query("UPDATE events SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun acknowledge(ids: List<String>)

    /** A null newEntity keeps the row's entity id. Rows already uploaded are left alone. */
    @Query("UPDATE events SET occurredAt = :occurredAt, payload = :payload, entityId = COALESCE(:newEntity, entityId) WHERE id = :id AND uploaded = 0")
    suspend fun repairUnsent(id: String, occurredAt: Long, payload: String, newEntity: String?)

    @Query("SELECT `value` FROM meta WHERE `key` = :key")
    suspend fun meta(key: String): String?

    @Query("SELECT * FROM meta WHERE `key` = :key")
    suspend fun getMeta(key: String): MetaRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMeta(row: MetaRow)

    @Query("SELECT * FROM meta")
    fun metadata(): Flow<List<MetaRow>>
}
