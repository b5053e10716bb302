package cn.pribedor.study.ui

import cn.pribedor.study.StudyGraph
import cn.pribedor.study.data.StudyRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class UiActions(
    val graph: StudyGraph,
    val repo: StudyRepository,
    val scope: CoroutineScope,
    val notify: (String) -> Unit,
) {
    val ai = AiReviews(this)

    // Failures are reported to the user through notify instead of crashing the scope.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (error: Exception) {
                // A fixed fallback text is shown when the exception carries no message.
                notify(error.message ?: "操作未完成，请重试")
            }
        }
    }

    fun record(kind: String, id: String, payload: JSONObject) {
        run {
            repo.record(kind, id, payload)
            // Sync is requested only after record returns. If record throws, nothing is scheduled
            // and the message goes to notify.
            graph.syncSoon()
        }
    }
}

/**
 * The AI review calls of the draft screen; submitReview and pollReviews are defined beside the
 * requests they make, in SubmitDraftReview.kt and ReloadDraftReviews.kt.
 */
class AiReviews(val actions: UiActions)
