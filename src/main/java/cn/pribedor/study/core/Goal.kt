/*
 * Holds the learner's study targets and converts them to and from JSON with snake_case keys; from
 * falls back to the constructor's defaults for any missing key, so a json() result reads back into
 * an equal Goal.
 */
package cn.pribedor.study.core

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

data class Goal(
    val targetScore: Int = 500,
    val examDate: String = LocalDate.now().plusMonths(3).toString(),
    val dailyMinutes: Int = 60,
    val newWords: Int = 20,
    val weak: Set<String> = emptySet(),
    val inactivitySeconds: Int = 300,
    val reviewPriority: String = "到期优先"
) {
    fun json() = JSONObject()
        .put("target_score", targetScore)
        .put("exam_date", examDate)
        .put("daily_minutes", dailyMinutes)
        .put("new_words", newWords)
        .put("weak", JSONArray(weak.toList()))
        .put("inactivity_seconds", inactivitySeconds)
        .put("review_priority", reviewPriority)

    companion object {
        // An absent weak array yields an empty set; the default exam date is computed from today's
        // date on each call, three months ahead.
        fun from(j: JSONObject) = Goal(
            j.optInt("target_score", 500),
            j.optString("exam_date", LocalDate.now().plusMonths(3).toString()),
            j.optInt("daily_minutes", 60),
            j.optInt("new_words", 20),
            j.optJSONArray("weak")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet(),
            j.optInt("inactivity_seconds", 300),
            j.optString("review_priority", "到期优先")
        )
    }
}
