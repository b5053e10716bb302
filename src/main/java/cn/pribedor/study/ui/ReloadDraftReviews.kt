package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.pribedor.study.data.MetaRow
import cn.pribedor.study.data.objects
import org.json.JSONObject

/**
 * Reloads the server's review history into meta ai_reviews and returns the reviews of these
 * request ids that it holds.
 */
suspend fun AiReviews.pollReviews(requestIds: List<String>): List<JSONObject> = requestIds.mapNotNull { id ->
    val report = mutableStateOf<JSONObject?>(null)
    reloadDraftReviews(actions, mutableStateOf(id), report)
    report.value
}

private suspend fun reloadDraftReviews(
    actions: UiActions,
    requestId: MutableState<String>,
    currentReport: MutableState<JSONObject?>,
) {
    val history = actions.repo.api.call("/v1/ai/reviews")
    // The server list replaces the cached history wholesale.
    actions.repo.dao.putMeta(MetaRow("ai_reviews", history.toString()))
    // Null when the server holds no entry for this request_id.
    currentReport.value = history.getJSONArray("reviews").objects()
        .firstOrNull { it.optString("request_id") == requestId.value }
}
