package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.pribedor.study.core.Prompt
import cn.pribedor.study.data.ApiFailure
import cn.pribedor.study.data.MetaRow
import cn.pribedor.study.data.objects
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * One draft sent for review; the request id names the review on the server and in the cache.
 */
data class AiReviewRequest(val requestId: String, val prompt: Prompt, val text: String)

/**
 * Posts the draft and caches the answer in meta ai_reviews. A review that came back, even a
 * failed one, is left for pollReviews to show; a request that got no answer throws its message.
 */
suspend fun AiReviews.submitReview(request: AiReviewRequest) {
    val report = mutableStateOf<JSONObject?>(null)
    val failure = mutableStateOf<String?>(null)
    submitDraftReview(actions, request.prompt, request.prompt.id, mutableStateOf(request.requestId), mutableStateOf(request.text), report, failure, mutableStateOf(true))
    if (report.value == null) throw IllegalStateException(failure.value)
}

private suspend fun submitDraftReview(
    actions: UiActions,
    prompt: Prompt,
    id: String,
    requestId: MutableState<String>,
    text: MutableState<String>,
    currentReport: MutableState<JSONObject?>,
    failure: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = actions.repo.api.call(
            "/v1/ai/${prompt.module.name}/review",
            JSONObject()
                .put("request_id", requestId.value)
                .put("prompt_id", id)
                .put("prompt", prompt.text)
                .put("original", text.value),
        )
        currentReport.value = response
        // A status other than "complete" still keeps the report and saves it to history; only its
        // error text is shown.
        if (response.getString("status") != "complete") {
            failure.value = response.optString("error")
        }
        // Drops any saved entry with the same request_id before appending, so a retry under one id
        // leaves a single, latest entry.
        val history = JSONObject(actions.repo.dao.meta("ai_reviews") ?: """{"reviews":[]}""")
            .getJSONArray("reviews")
            .objects()
            .filterNot { it.optString("request_id") == requestId.value }
        actions.repo.dao.putMeta(
            MetaRow("ai_reviews", JSONObject().put("reviews", JSONArray(history + response)).toString()),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failure.value = if (error is ApiFailure) {
            error.message
        } else {
            "批改连接中断。原文已保留，可刷新历史确认或使用同一提交编号重试。"
        }
    } finally {
        // Runs on success, failure and cancellation, so busy never stays set.
        busy.value = false
    }
}
