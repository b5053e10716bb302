/*
 * Records a vocabulary rating as a review event, plus an answer event when a disambiguation result
 * exists, and appends them through the repository. It then schedules a sync and clears the
 * per-word UI state. When the forced-disambiguation list is non-empty, its head is removed and the
 * rest is saved as a JSON array under a meta key. Failures become a notification, and the saving
 * flag is cleared in every case.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState

import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.Word
import cn.pribedor.study.data.MetaRow

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveVocabularyAnswer(
    word: Word,
    index: Int,
    actions: UiActions,
    graph: StudyGraph,
    mode: MutableState<String>,
    disambiguationPassed: MutableState<Boolean?>,
    disambiguationSelected: MutableState<String>,
    activeWordId: MutableState<String>,
    revealed: MutableState<Boolean>,
    forcedDisambiguationWordIds: MutableState<List<String>>,
    saving: MutableState<Boolean>,
) {
    try {
        // The rating is stored one-based, so index 0 becomes rating 1 and index 4 becomes 5.
        val events = mutableListOf(
            StudyEvent(
                kind = "vocab_review",
                entityId = word.id,
                payload = JSONObject().put("rating", index + 1).put("mode", mode.value).toString(),
            ),
        )
        // An answer event is only logged when the disambiguation check was made.
        disambiguationPassed.value?.let { passed ->
            val selected = disambiguationSelected.value
            events += StudyEvent(
                kind = "answer",
                entityId = word.id,
                payload = JSONObject()
                    .put("correct", passed)
                    .put("selected", if (selected.isBlank()) (if (passed) word.word else "incorrect") else selected)
                    .put("module", "vocabulary")
                    .put("elapsed_ms", 0)
                    .toString(),
            )
        }
        // If this throws, the resets below are skipped and the current word's state stays as it
        // was.
        actions.repo.append(events)
        graph.syncSoon()
        activeWordId.value = ""
        revealed.value = false
        disambiguationSelected.value = ""
        disambiguationPassed.value = null
        if (forcedDisambiguationWordIds.value.isNotEmpty()) {
            // Drops the first queued id, so [a, b, c] becomes [b, c], and then writes the
            // shortened list.
            forcedDisambiguationWordIds.value = forcedDisambiguationWordIds.value.drop(1)
            actions.repo.dao.putMeta(MetaRow("review_vocab_queue", JSONArray(forcedDisambiguationWordIds.value).toString()))
        }
    } catch (exc: Exception) {
        actions.notify(exc.message ?: "未能保存")
    } finally {
        saving.value = false
    }
}
