/*
 * Saves a review queue holding just one word id, then navigates to the vocabulary route.
 */
package cn.pribedor.study.ui

import cn.pribedor.study.data.MetaRow
import org.json.JSONArray

internal suspend fun saveWordQueue(actions: UiActions, wordId: String, navigate: (String) -> Unit) {
    // Uses the same meta key as saveVocabularyQueue.
    actions.repo.dao.putMeta(MetaRow("review_vocab_queue", JSONArray(listOf(wordId)).toString()))
    navigate("vocabulary")
}
