/*
 * Scores a finished diagnostic from the answers JSON and derives the weak skill areas. It records
 * the scored result, stores the personal goal with those weak areas, then marks the diagnostic
 * done and pauses playback.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.Word
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun recordDiagnostic(
    words: List<Word>,
    actions: UiActions,
    events: List<StudyEvent>,
    player: MediaController?,
    answers: MutableState<String>,
    done: MutableState<Boolean>,
) {
    // Malformed answer text throws here, before anything is recorded.
    val res = JSONObject(answers.value)
    // Linked set keeps the order vocabulary, reading, listening in the stored array.
    val weak = linkedSetOf<String>()
    // Keys 0 until words.size hold the vocabulary answers, words.size the reading one, words.size + 1 the listening one.
    if ((0 until words.size).count { res.optBoolean("$it") } < 2) weak += "vocabulary"
    if (!res.optBoolean("${words.size}")) weak += "reading"
    if (!res.optBoolean("${words.size + 1}")) weak += "listening"
    actions.repo.record("diagnostic", UUID.randomUUID().toString(), JSONObject().put("answers", res).put("weak", JSONArray(weak.toList())))
    actions.repo.record("goal", "personal", goal(events).copy(weak = weak).json())
    // Set only after both records complete.
    done.value = true
    player?.pause()
}
