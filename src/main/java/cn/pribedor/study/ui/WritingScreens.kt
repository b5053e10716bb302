/*
 * Compose screens for writing and translation practice: a module's prompt list with draft status,
 * a draft editor that records every edit locally and submits it for AI review, and a history of
 * cached review reports. Drafts are read from the map returned by events.latest("draft"), keyed by
 * prompt id, and written back through actions.record. Review results come either from a fresh poll
 * in DraftScreen or from the JSON cached in meta["ai_reviews"]. ReviewReportView renders one
 * review object for both DraftScreen and AIHistoryScreen.
 */
package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.Prompt
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest
import cn.pribedor.study.data.objects

import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun PromptListScreen(module: Module, graph: StudyGraph, events: List<StudyEvent>, navigate: (String) -> Unit) {
    val drafts = events.latest("draft")
    ScreenBody {
        Title(module.title, "先写入本机，网络可用时再主动提交 DeepSeek 批改。")
        TextButton(onClick = { navigate("library") }) { }
        if (graph.library.loading) { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        graph.library.error?.let { Hint(it) }
        // Only prompts of this module are listed; a prompt with no saved draft shows "not
        // started", otherwise the character count of the saved text.
        graph.catalog.prompts.filter { it.module == module }.forEach { prompt ->
            val status = drafts[prompt.id]?.let { "已有草稿 · ${it.json().getString("text").length} 字符" } ?: "尚未开始"
            MenuRow(prompt.title, "${prompt.source}\n$status") { navigate("draft/${prompt.id}") }
        }
        MenuRow("历史批改报告", "保留原文、题目、时间与报告，离线可查看已缓存结果。") { navigate("reviews") }
    }
}

@Composable
fun DraftScreen(id: String, graph: StudyGraph, events: List<StudyEvent>, meta: Map<String, String>, actions: UiActions) {
    // An unknown id shows a hint and returns from the composable early, so none of the draft state
    // below is created.
    val prompt = graph.catalog.prompts.firstOrNull { it.id == id } ?: run {
        ScreenBody { Hint("题目不存在") }
        return
    }
    val saved = events.latest("draft")[id]?.json()
    // State keyed by id survives rotation and resets when another prompt opens; each value starts
    // from the last saved draft, or from empty or fresh defaults when there is none.
    var text by rememberSaveable(id) { mutableStateOf(saved?.optString("text").orEmpty()) }
    var started by rememberSaveable(id) { mutableLongStateOf(saved?.optLong("started_at") ?: System.currentTimeMillis()) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var busy by remember { mutableStateOf(false) }
    // A saved non-blank request_id is reused, so resubmitting unchanged text after a restart polls
    // the same review instead of creating a new one.
    var requestId by rememberSaveable(id) { mutableStateOf(saved?.optString("request_id")?.ifBlank { null } ?: UUID.randomUUID().toString()) }
    var reviewedText by rememberSaveable(id) { mutableStateOf(saved?.optString("review_text").orEmpty()) }
    var error by rememberSaveable(id) { mutableStateOf<String?>(null) }
    // The last polled result is kept only for this composition; after rotation the view falls back
    // to the cached review.
    var fresh by remember { mutableStateOf<JSONObject?>(null) }
    // Refreshes the elapsed-time display once per second.
    LaunchedEffect(Unit) { while (true) { delay(1_000); now = System.currentTimeMillis() } }
    // Each save writes the whole draft snapshot, including requestId and reviewedText, so
    // reopening the prompt restores both the text and which submission it belongs to.
    fun save() {
        actions.record("draft", id, JSONObject().put("module", prompt.module.name).put("prompt", prompt.text).put("text", text).put("started_at", started).put("request_id", requestId).put("review_text", reviewedText))
    }
    ScreenBody {
        Title(prompt.title, prompt.source)
        SelectionContainer { Text(prompt.text) }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Writing counts regex words, with apostrophes and hyphens kept inside a word: "don't
            // stop-now" counts 2. Translation counts characters instead.
            val count = if (prompt.module == Module.writing) "\\b[\\w'-]+\\b".toRegex().findAll(text).count() else text.length
            Text(if (prompt.module == Module.writing) "$count words" else "$count 字符")
            Text("用时 ${duration(now - started)}")
        }
        OutlinedTextField(text, {
            // An edit that would exceed 20,000 characters is dropped and the field keeps its
            // previous text; each accepted edit is saved at once.
            if (it.length <= 20_000) { text = it; graph.interaction(); save() }
        }, Modifier.fillMaxWidth().heightIn(min = 260.dp), label = { Text(if (prompt.module == Module.writing) "英文作文" else "英文译文") }, minLines = 10)
        Hint("每次编辑先保存到本机事件库，不等待网络。退出或旋转后可继续。")
        Row {
            TextButton({ save(); actions.notify("草稿已保存") }) { }
            FilledTonalButton({
                // Text edited since the last submission starts a new request.
                if (reviewedText != text) { requestId = UUID.randomUUID().toString(); reviewedText = text }
                // Saving before the launch persists a new requestId even if the network call then
                // fails.
                save()
                busy = true; error = null
                actions.scope.launch {
                    // An exception shows its message, or a fallback saying the draft is kept; busy
                    // is cleared in finally either way, which re-enables the button.
                    try {
                        actions.ai.submitReview(AiReviewRequest(requestId, prompt, text))
                        // The review is polled once. A result still pending leaves fresh
                        // untouched, so any earlier or cached report stays visible.
                        val done = actions.ai.pollReviews(listOf(requestId)).firstOrNull { it.optString("id") == requestId && it.optString("status") != "pending" }
                        if (done != null) {
                            // Any finished status other than "complete" sets the error, but the
                            // result is still shown, and ReviewReportView prints its error field.
                            if (done.optString("status") != "complete") error = "批改失败，请检查网络或稍后重试。"
                            fresh = done
                        }
                    } catch (failed: Exception) { error = failed.message ?: "提交失败，草稿不会丢失。" } finally { busy = false }
                }
            }, enabled = !busy && text.isNotBlank()) {
                Text(if (busy) "批改中…" else if (error != null) "重试本次批改" else "提交 DeepSeek 批改")
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The refresh button appears only after an error; it polls the same request again without
        // resubmitting and accepts any status, including pending.
        if (error != null) {
            TextButton({
                actions.run { actions.ai.pollReviews(listOf(requestId)).firstOrNull { it.optString("id") == requestId }?.let { fresh = it } }
            }) { }
        }
        Hint("AI 估分仅用于练习参考，不是官方 CET-6 成绩。只在主动提交时将题目和文稿发送到服务器及 DeepSeek。")
        // The cached review is matched by its request_id field; missing or malformed JSON yields
        // null instead of throwing.
        val cached = meta["ai_reviews"]?.let { runCatching { JSONObject(it).getJSONArray("reviews").objects().firstOrNull { review -> review.optString("request_id") == requestId } }.getOrNull() }
        (fresh ?: cached)?.let { ReviewReportView(it) }
    }
}

@Composable
fun AIHistoryScreen(graph: StudyGraph, meta: Map<String, String>) {
    var selected by remember { mutableStateOf<String?>(null) }
    // A missing or unparsable ai_reviews entry gives an empty list.
    val reviews = meta["ai_reviews"]?.let { runCatching { JSONObject(it).getJSONArray("reviews").objects() }.getOrNull() }.orEmpty()
    // Reruns on each selection change. It passes the selected review's kind to graph.module, or
    // null when nothing is selected, and resets it to null when the selection changes or the
    // screen leaves.
    DisposableEffect(selected) {
        graph.module(reviews.firstOrNull { it.optString("id") == selected }?.optString("kind"))
        onDispose { graph.module(null) }
    }
    ScreenBody {
        Title("批改历史", "历史报告已缓存在本机。每次原文和报告独立保存，无多轮对比工作流。")
        if (reviews.isEmpty()) Hint("暂无批改记录；联网同步可恢复服务器已保存的报告。")
        // Newest reviews come first, by created_at in epoch milliseconds.
        reviews.sortedByDescending { it.getLong("created_at") }.forEach { item ->
            val title = "${if (item.getString("kind") == "writing") "写作" else "翻译"} · ${item.optString("status")}"
            val time = java.time.Instant.ofEpochMilli(item.getLong("created_at")).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().toString()
            // Tapping the open row collapses it, and tapping another row switches to it, so at
            // most one report is expanded.
            MenuRow(title, time) { selected = if (selected == item.getString("id")) null else item.getString("id") }
            if (selected == item.getString("id")) ReviewReportView(item)
        }
    }
}

@Composable
fun ReviewReportView(item: JSONObject) {
    Section("本次提交")
    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(item.getString("prompt")); Text(item.getString("original"))
        }
    }
    // For an unfinished or failed review, only the prompt and original text are shown before
    // returning, so the report fields below are never read.
    if (item.optString("status") != "complete") {
        Text(item.optString("error").ifBlank { "批改处理中，请稍后刷新" })
        return
    }
    val report = item.getJSONObject("report")
    // The overall estimate is out of 15, and each dimension below is scored out of 5.
    Section("练习参考估分 ${report.getDouble("estimated_score")} / 15")
    Hint("非官方 CET-6 成绩；不是常模换算分数。")
    Text("${if (report.getBoolean("on_topic")) "切题" else "注意题意偏差"} · ${report.getString("summary")}")
    report.getJSONArray("dimensions").objects().forEach { d -> Text("${d.getString("name")} ${d.getDouble("score")} / 5\n${d.getString("feedback")}") }
    Section("逐句建议与原因")
    // The Chinese source line is shown only when the sentence entry has a non-blank source, as in
    // translation reviews.
    report.getJSONArray("sentences").objects().forEach { s ->
        Text("${s.optString("source").takeIf { it.isNotBlank() }?.let { "中文：$it\n" }.orEmpty()}原句：${s.getString("original")}\n建议：${s.getString("revision")}\n原因：${s.getString("reason")}")
        HorizontalDivider()
    }
    Section("优化稿 / 译文")
    SelectionContainer { Text(report.getString("optimized")) }
    Section("参考表达 / 范文")
    SelectionContainer { Text(report.getString("reference")) }
}
