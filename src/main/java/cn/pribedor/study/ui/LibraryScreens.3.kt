package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.data.objects
import com.google.common.util.concurrent.MoreExecutors
import org.json.JSONObject

@Composable fun MaterialScreen(id: String, graph: StudyGraph, actions: UiActions, navigate: (JSONObject?) -> Unit) {
    val page = remember(graph, id) { mutableIntStateOf(0) }
    // Keyed on id only, so the selected tab survives a graph change but resets for another
    // material.
    val pane = remember(id) { mutableStateOf("原卷") }
    val retry = remember(graph, id) { mutableIntStateOf(0) }
    val failure = remember(graph, id) { mutableStateOf<String?>(null) }
    val paper = remember(graph, id) { mutableStateOf<JSONObject?>(null) }
    val player = remember(graph, id) { mutableStateOf<MediaController?>(null) }
    val fullscreen = remember(graph, id) { mutableStateOf(false) }
    // Keyed on graph only, so the text size read from preferences carries across materials and
    // fullscreen changes.
    val size = remember(graph) { mutableIntStateOf(UserPrefs.readTextSize(graph.context)) }
    val marks = remember(graph, id) { mutableStateOf(emptyList<AnnotationState>()) }
    // retry.intValue is a key, so bumping it from the retry button reruns the load for the same
    // material.
    LaunchedEffect(graph, id, retry.intValue) {
        // Clearing both values first brings back the spinner on each retry instead of the stale
        // paper or message.
        failure.value = null; paper.value = null
        runCatching { graph.library.material(id) }
            .onSuccess { paper.value = it; if (id.contains("\"answers\":[]") || it.getString("answers").length < 8) failure.value = graph.library.publicMessage }
            .onFailure { failure.value = graph.library.publicMessage; graph.library.publicMessage }
    }
    DisposableEffect(graph, id) {
        val future = graph.controllerFuture()
        // The controller becomes usable once the future completes.
        future.addListener({ runCatching { player.value = future.get() } }, MoreExecutors.directExecutor())
        // The controller is released whenever graph or id changes or the screen leaves
        // composition.
        onDispose { player.value?.release(); player.value = null }
    }
    val loaded = paper.value
    if (loaded == null) ScreenBody {
        if (failure.value == null) CircularProgressIndicator()
        else {
            Hint(failure.value!!)
            TextButton({ retry.intValue += 1 }) { Text("重试") }
        }
    }
    else {
        // Splits on blank lines, e.g. "a\n \n\nb" gives ["a", "b"]; blank pieces are dropped.
        val paragraphs = (if (pane.value == "解析") loaded.getString("answers") else loaded.getString("text"))
            .split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }
        // Shared reading content, shown inline and in fullscreen.
        val body = @Composable {
            ReaderPane(paragraphs, marks.value,
                transform = { text -> if (pane.value == "解析") text.shown(SimpToggle.enabled) else text.shown(SimpToggle.enabled).shownEnglish(SimpToggle.enabled) },
                usePhrases = pane.value != "解析")
        }
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(loaded.getString("title"), style = MaterialTheme.typography.titleMedium)
                Choices(listOf("原卷", "文字", "解析", "做题"), pane.value) { pane.value = it }
                Row {
                    if (pane.value == "原卷") {
                        // page stays within 0 until the page count minus one through the enabled
                        // flags.
                        TextButton(onClick = { page.intValue-- }, enabled = page.intValue > 0) { Text("上页") }
                        TextButton(onClick = { page.intValue++ }, enabled = page.intValue + 1 < loaded.getJSONArray("pages").length()) { Text("下页") }
                        Text("${page.intValue + 1}/${loaded.getJSONArray("pages").length()}", Modifier.padding(top = 12.dp))
                    }
                    if (pane.value != "做题") TextButton({ fullscreen.value = true }) { Text("全屏阅读") }
                }
                // Only the first audio file gets play and pause buttons.
                objects(loaded.getJSONArray("files")).firstOrNull { it.getString("kind") == "audio" }?.let { audio ->
                    Row {
                        TextButton(onClick = { startAudio(actions, graph, audio, id, loaded, player) }) { Text("播放") }
                        TextButton(onClick = { player.value?.pause() }) { Text("暂停") }
                    }
                }
            }
            if (pane.value == "做题") Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                val training = loaded.getJSONObject("training")
                // Both lists empty means nothing to practise yet, so a hint is shown.
                if (training.getJSONArray("passages").length() == 0 && training.getJSONArray("prompts").length() == 0) Hint("题目整理中，可先查看原卷与解析。")
                objects(training.getJSONArray("passages")).forEach { passage ->
                    MenuRow(passage.getString("title"), "${passage.getJSONArray("questions").length()} 道题") { navigate(passage) }
                }
                objects(training.getJSONArray("prompts")).forEach { prompt ->
                    MenuRow(prompt.getString("title"), "打开练习") { navigate(prompt) }
                }
            }
            else Box(Modifier.weight(1f)) { body() }
        }
        if (fullscreen.value) {
            // Fullscreen shares page and size state with the inline view, so paging there carries
            // back.
            ReadingFullscreen(loaded.getString("title"), size.intValue, { size.intValue = it }, { fullscreen.value = false }) {
                Column(Modifier.fillMaxSize()) {
                    if (pane.value == "原卷") Row {
                        TextButton(onClick = { page.intValue-- }, enabled = page.intValue > 0) { Text("上页") }
                        Text("${page.intValue + 1}/${loaded.getJSONArray("pages").length()}", Modifier.padding(top = 12.dp))
                        TextButton(onClick = { page.intValue++ }, enabled = page.intValue + 1 < loaded.getJSONArray("pages").length()) { Text("下页") }
                    }
                    Box(Modifier.weight(1f)) { body() }
                }
            }
        }
    }
}
