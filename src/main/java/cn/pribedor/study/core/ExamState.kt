/*
 * Holds one exam attempt as a record of val fields, so timing, answers, audio and navigation
 * change only through copies. Remaining time comes from a wall-clock deadline, or from an
 * elapsed-time deadline when the caller's clock identity matches the stored one. Non-strict
 * attempts pause by freezing remainingMs and resume by rebuilding both deadlines from it. json and
 * from convert to and from a snake_case JSON object, with the id kept outside it.
 */
package cn.pribedor.study.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * json does not write pane, passageIndex, audioPlays, audioSegment, audioAt or
 * playbackStartedElapsed, so these come back as defaults after a round trip through from; totalMs
 * defaults to remainingMs.
 */
data class ExamState(
    val id: String,
    val paperId: String,
    val mode: String,
    val startedAt: Long,
    val deadline: Long,
    val section: Int = 0,
    val sectionStartedAt: Long = startedAt,
    val answers: Map<String, String> = emptyMap(),
    val drafts: Map<String, String> = emptyMap(),
    val remainingMs: Long,
    val paused: Boolean = false,
    val submitted: Boolean = false,
    val audioPosition: Long = 0,
    val audioConsumed: Set<String> = emptySet(),
    val scroll: Int = 0,
    val sectionIndices: List<Int> = emptyList(),
    val questionIndex: Int = 0,
    val clockIdentity: String = "",
    val deadlineElapsed: Long = 0L,
    val sectionElapsedStart: Long = 0L,
    val totalMs: Long = remainingMs,
    val pane: String = "题目",
    val passageIndex: Int = 0,
    val audioPlays: Int = 0,
    val audioSegment: Int = 0,
    val audioAt: Long = 0L,
    val playbackStartedElapsed: Long = 0L
) {
    /**
     * A paused non-strict attempt reports its frozen remainingMs, and the result is never
     * negative.
     */
    fun remaining(now: Long, clock: String? = null, elapsed: Long? = null): Long {
        if (mode != "strict" && paused) return remainingMs
        // The elapsed path needs a matching clock, a given elapsed and a nonzero deadlineElapsed;
        // deadlineElapsed 90000 at elapsed 30000 gives 60000.
        val value = if (clock != null && clock == clockIdentity && elapsed != null && deadlineElapsed > 0)
            deadlineElapsed - elapsed else deadline - now
        return value.coerceAtLeast(0L)
    }
    /**
     * For example, sectionElapsedStart 10000, seconds 600 and elapsed 250000 give 360000 left,
     * floored at zero.
     */
    fun sectionRemaining(now: Long, seconds: Int, clock: String, elapsed: Long): Long {
        return if (clock == clockIdentity && sectionElapsedStart > 0) {
            (sectionElapsedStart + seconds * 1000L - elapsed).coerceAtLeast(0L)
        } else {
            (sectionStartedAt + seconds * 1000L - now).coerceAtLeast(0L)
        }
    }
    /**
     * Strict mode throws IllegalArgumentException; remaining is computed before paused is set, so
     * it reads the live deadline.
     */
    fun pause(now: Long, clock: String? = null, elapsed: Long? = null): ExamState {
        require(mode != "strict")
        return copy(remainingMs = remaining(now, clock, elapsed), paused = true)
    }
    /**
     * Both deadlines are rebuilt from stored remainingMs, so paused time is not counted; elapsed
     * 5000 with 60000 left sets deadlineElapsed to 65000, and a null clock or elapsed keeps the
     * old value.
     */
    fun resume(now: Long, clock: String? = null, elapsed: Long? = null) = copy(
        deadline = now + remainingMs,
        paused = false,
        clockIdentity = clock ?: clockIdentity,
        deadlineElapsed = elapsed?.plus(remainingMs) ?: deadlineElapsed
    )
    /**
     * A second answer to the same question replaces the first.
     */
    fun choose(question: String, answer: String) = copy(answers = answers + (question to answer))
    fun json() = JSONObject()
        .put("paper_id", paperId).put("mode", mode).put("started_at", startedAt).put("deadline", deadline)
        .put("section", section).put("section_started_at", sectionStartedAt)
        .put("answers", JSONObject(answers)).put("drafts", JSONObject(drafts))
        .put("remaining_ms", remainingMs).put("paused", paused).put("submitted", submitted)
        .put("audio_position", audioPosition).put("audio_consumed", JSONArray(audioConsumed.toList()))
        .put("scroll", scroll).put("section_indices", JSONArray(sectionIndices))
        .put("question_index", questionIndex).put("clock_identity", clockIdentity)
        .put("deadline_elapsed", deadlineElapsed).put("section_elapsed_start", sectionElapsedStart)
        .put("total_ms", totalMs)

    companion object {
        // Reads a nested JSON object of string values, or an empty map when the key is absent.
        private fun JSONObject.strings(key: String) =
            optJSONObject(key)?.let { o -> o.keys().asSequence().associateWith(o::getString) } ?: emptyMap()

        // Absent required keys throw JSONException; total_ms falls back to deadline minus
        // started_at, and other optional fields to zero, false or empty.
        fun from(id: String, j: JSONObject) = ExamState(
            id,
            j.getString("paper_id"),
            j.getString("mode"),
            j.getLong("started_at"),
            j.getLong("deadline"),
            j.optInt("section"),
            j.getLong("section_started_at"),
            j.strings("answers"),
            j.strings("drafts"),
            j.getLong("remaining_ms"),
            j.optBoolean("paused"),
            j.optBoolean("submitted"),
            j.optLong("audio_position"),
            j.optJSONArray("audio_consumed")?.let { a -> (0 until a.length()).map(a::getString).toSet() }.orEmpty(),
            j.optInt("scroll"),
            j.optJSONArray("section_indices")?.let { a -> (0 until a.length()).map(a::getInt) }.orEmpty(),
            j.optInt("question_index"),
            j.optString("clock_identity"),
            j.optLong("deadline_elapsed"),
            j.optLong("section_elapsed_start"),
            j.optLong("total_ms", j.getLong("deadline") - j.getLong("started_at"))
        )
    }
}
