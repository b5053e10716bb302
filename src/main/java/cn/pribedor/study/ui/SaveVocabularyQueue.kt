/*
 * Saves the given vocabulary strings as a JSON array review queue, then navigates to the
 * vocabulary route.
 */
package cn.pribedor.study.ui

import cn.pribedor.study.data.MetaRow
import org.json.JSONArray

internal suspend fun saveVocabularyQueue(actions: UiActions, vocabulary: List<String>, navigate: (String) -> Unit) {
    actions.repo.dao.putMeta(MetaRow("review_vocab_queue", JSONArray(vocabulary).toString()))
    navigate("vocabulary")
}
