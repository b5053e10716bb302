/*
 * Room row for a study event with an uploaded flag that defaults to false; event() drops that
 * flag, and from() rebuilds a row from an event with the flag supplied.
 */
package cn.pribedor.study.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import cn.pribedor.study.core.StudyEvent

/** A stored study event plus whether it has been uploaded. */
@Entity(tableName = "events")
data class EventRow(
    @PrimaryKey
    val id: String,
    val kind: String,
    val entityId: String,
    val occurredAt: Long,
    val payload: String,
    val uploaded: Boolean = false,
) {
    fun event(): StudyEvent = StudyEvent(id, kind, entityId, occurredAt, payload)

    companion object {
        fun from(e: StudyEvent, uploaded: Boolean = false): EventRow =
            EventRow(e.id, e.kind, e.entityId, e.occurredAt, e.payload, uploaded)
    }
}
