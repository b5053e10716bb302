/*
 * Renders an online paper library and a reader for a single paper. LibraryScreen shows the papers
 * in graph.library, filtered by year and by saved state, and each entry either navigates to
 * "material/<id>" or starts a save or removal through actions.run. MaterialScreen loads the paper
 * JSON, connects a MediaController to ListeningService, and passes its state holders to
 * MaterialScreenContent. Because pane, page, font size and marks are shared MutableState objects,
 * the inline view and the fullscreen view read and write the same values. PaperPage decodes page
 * bytes on the IO dispatcher and supports pinch zoom and panning, both clamped to the page's box.
 */
package cn.pribedor.study.ui

import android.content.ComponentName
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ReadingMark
import cn.pribedor.study.data.OnlineLibrary
import cn.pribedor.study.data.objects
import cn.pribedor.study.data.strings
import cn.pribedor.study.media.ListeningService
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun LibraryScreen(graph: StudyGraph, actions: UiActions, navigate: (String) -> Unit) {
    val library = graph.library
    // The first entry of the years list works as the no-filter sentinel, so this default shows
    // every paper. rememberSaveable keeps the choice across configuration changes.
    var year by rememberSaveable { mutableStateOf("全部年份") }
    var localOnly by rememberSaveable { mutableStateOf(false) }
    // Load the library on first show when nothing is there yet.
    LaunchedEffect(Unit) { if (library.papers.isEmpty() && !library.loading) library.refresh(actions.repo.api) }
    ScreenBody {
        Title("真题资料库", "在线阅读原卷与解析，听力即点即播。需要离线使用时再保存。")
        Text("${library.papers.size} 套资料 · ${library.savedIds.size} 套已离线保存")
        Row(verticalAlignment = Alignment.Top) {
            // The button is disabled while library.loading is true, so it cannot start a second
            // refresh in the middle of a load.
            TextButton(onClick = { startLibraryRefresh(actions, library) }, enabled = !library.loading) { Text("刷新资料") }
            TextButton(onClick = { localOnly = !localOnly }) { Text(if (localOnly) "查看全部" else "仅看已保存") }
        }
        if (library.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        library.error?.let { Hint(it) }
        // Years keep the order of first appearance, and the sentinel is put in front. For example,
        // papers from 2021, 2020 and 2021 give [sentinel, 2021, 2020].
        val years = listOf("全部年份") + library.papers.map { it.getString("year") }.distinct()
        Choices(years, year) { year = it }
        // The loading check keeps the empty state from flashing during the first load, while
        // papers is still empty.
        if (library.papers.isEmpty() && !library.loading) {
            EmptyState("还没有可用资料", "连接网络后刷新资料库。已保存的资料可离线打开。")
        }
        // Both filters must pass. For example, with localOnly on and year 2020, only saved papers
        // from 2020 remain.
        library.papers
            .filter { (year == "全部年份" || it.getString("year") == year) && (!localOnly || it.getString("id") in library.savedIds) }
            .forEach { paper ->
                val id = paper.getString("id")
                StudyPanel {
                    LibraryItemContent(paper, library, id, navigate, actions)
                }
            }
    }
}

@Composable
fun MaterialScreen(id: String, graph: StudyGraph, actions: UiActions, navigate: (String) -> Unit) {
    // paper and failure are keyed on id, so opening another paper clears them. retry is not keyed;
    // incrementing it only restarts the LaunchedEffect below.
    var paper by remember(id) { mutableStateOf<JSONObject?>(null) }
    var failure by remember(id) { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // The pane and page index are saved per paper id. A new id starts on the original-paper pane
    // at page 0.
    val pane = rememberSaveable(id) { mutableStateOf("原卷") }
    val page = rememberSaveable(id) { mutableIntStateOf(0) }
    // fullscreen and size are not keyed on id, so the chosen font size carries over from one paper
    // to the next.
    val fullscreen = rememberSaveable { mutableStateOf(false) }
    val size = rememberSaveable { mutableIntStateOf(18) }
    // Marks are keyed by paragraph index and are reset when the pane changes, because the text and
    // answer panes split different strings into paragraphs. They are held with remember only, so
    // they are lost when the screen is recreated.
    val marks = remember(id, pane.value) { mutableStateOf<Map<Int, List<ReadingMark>>>(emptyMap()) }
    val audioPlayer = remember { mutableStateOf<MediaController?>(null) }
    // The controller connects asynchronously, and the listener stores it on the main executor.
    // Until then audioPlayer is null and playAudio only shows a notice. onDispose hands the future
    // to releaseFuture so the connection is released when the screen leaves.
    DisposableEffect(Unit) { val future = MediaController.Builder(graph.context, SessionToken(graph.context, ComponentName(graph.context, ListeningService::class.java))).buildAsync(); future.addListener({ audioPlayer.value = future.get() }, ContextCompat.getMainExecutor(graph.context)); onDispose { MediaController.releaseFuture(future) } }
    // Rethrowing CancellationException lets the effect stop quietly when id or retry changes, or
    // when the screen leaves, instead of showing the failure text.
    LaunchedEffect(id, retry) {
        failure = null
        try { paper = graph.library.paper(actions.repo.api, id) } catch (error: CancellationException) { throw error } catch (_: Exception) { failure = "资料暂未打开，请检查网络后重试" }
    }
    WordLookupHost(graph.catalog::word) {
        MaterialScreenContent(size, fullscreen, paper, failure, { retry++ }, pane, id, graph, actions, page, marks, audioPlayer, navigate)
    }
}

/**
 * It receives state holders rather than plain values, so its buttons and the fullscreen overlay
 * change the same pane, page, size and marks that MaterialScreen owns.
 */
@Composable fun MaterialScreenContent(size: MutableIntState, fullscreen: MutableState<Boolean>, paper: JSONObject?, failure: String?, retry: () -> Unit, pane: MutableState<String>, id: String, graph: StudyGraph, actions: UiActions, page: MutableIntState, marks: MutableState<Map<Int, List<ReadingMark>>>, player: MutableState<MediaController?>, navigate: (String) -> Unit) {
    val loaded = paper
    // While paper is null, it shows a spinner if there is no failure, or else the failure hint and
    // a retry button.
    if (loaded == null) ScreenBody {
        if (failure == null) CircularProgressIndicator()
        else {
            Hint(failure)
            TextButton(retry) { Text("重试") }
        }
    }
    else {
        // The answers pane splits "answers"; every other pane splits "text". The split is on blank
        // lines, which may hold whitespace, and blank chunks are dropped, so "A\n\nB\n  \nC" gives
        // [A, B, C] with contiguous indices for marks.
        val paragraphs = (if (pane.value == "解析") loaded.getString("answers") else loaded.getString("text"))
            .split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }
        // Shared reading content, shown inline and in fullscreen.
        val body = @Composable {
            MaterialScreenBody(id, loaded, graph, actions, pane, page, paragraphs, marks, size)
        }
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text(loaded.getString("title"), style = MaterialTheme.typography.titleMedium)
                Choices(listOf("原卷", "文字", "解析", "做题"), pane.value) { pane.value = it }
                Row {
                    if (pane.value == "原卷") {
                        // The page index is kept in range only by these enabled rules. With 3
                        // pages, previous is enabled at pages 1 and 2, and next is enabled at
                        // pages 0 and 1.
                        TextButton(onClick = { page.intValue-- }, enabled = page.intValue > 0) { Text("上页") }
                        TextButton(onClick = { page.intValue++ }, enabled = page.intValue + 1 < loaded.getJSONArray("pages").length()) { Text("下页") }
                        Text("${page.intValue + 1}/${loaded.getJSONArray("pages").length()}", Modifier.padding(top = 12.dp))
                    }
                    // Fullscreen is offered for every pane except practice, because the practice
                    // pane does not use the shared body.
                    if (pane.value != "做题") TextButton({ fullscreen.value = true }) { Text("全屏阅读") }
                }
                // Only the first file whose kind is "audio" is used. Without one, no play or pause
                // buttons appear.
                loaded.getJSONArray("files").objects().firstOrNull { it.getString("kind") == "audio" }?.let { audio ->
                    Row {
                        TextButton(onClick = { playAudio(actions, graph, audio, id, loaded, player) }) { Text("播放") }
                        TextButton(onClick = { player.value?.pause() }) { Text("暂停") }
                    }
                }
            }
            if (pane.value == "做题") Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                val training = loaded.getJSONObject("training")
                // The hint appears only when there are neither passages nor prompts. Either list
                // alone fills the pane with rows that navigate.
                if (training.getJSONArray("passages").length() == 0 && training.getJSONArray("prompts").length() == 0) Hint("题目整理中，可先查看原卷与解析。")
                training.getJSONArray("passages").objects().forEach { passage ->
                    MenuRow(passage.getString("title"), "${passage.getJSONArray("questions").length()} 道题") { openPractice(navigate, passage) }
                }
                training.getJSONArray("prompts").objects().forEach { prompt ->
                    MenuRow(prompt.getString("title"), "打开练习") { openDraft(navigate, prompt) }
                }
            }
            else Box(Modifier.weight(1f)) { body() }
        }
        // The fullscreen overlay calls the same body lambda. Its page, marks and font size
        // therefore stay in step with the inline view when the overlay is closed.
        if (fullscreen.value) {
            ReadingFullscreen(loaded.getString("title"), size.intValue, { size.intValue = it }, { fullscreen.value = false }) {
                Column(Modifier.fillMaxSize()) {
                    if (pane.value == "原卷") Row {
                        TextButton(onClick = { page.intValue-- }, enabled = page.intValue > 0) { Text("上页") }
                        // In fullscreen the page counter sits between the two buttons. The buttons
                        // use the same bounds as the inline row.
                        Text("${page.intValue + 1}/${loaded.getJSONArray("pages").length()}", Modifier.padding(top = 12.dp))
                        TextButton(onClick = { page.intValue++ }, enabled = page.intValue + 1 < loaded.getJSONArray("pages").length()) { Text("下页") }
                    }
                    Box(Modifier.weight(1f)) { body() }
                }
            }
        }
    }
}

// Shows either the original paper page or the scrollable paragraphs with their reading marks.
@Composable
private fun MaterialScreenBody(id: String, doc: JSONObject, graph: StudyGraph, actions: UiActions,
                               pane: MutableState<String>, page: MutableIntState, paragraphs: List<String>,
                               marks: MutableState<Map<Int, List<ReadingMark>>>, size: MutableIntState) {
    if (pane.value == "原卷") {
        // page.intValue indexes the pages array directly. The page buttons hold it between 0 and
        // the last page.
        PaperPage(id, doc.getJSONArray("pages").strings()[page.intValue], graph, actions)
    } else {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The label is 1-based, but marks are stored under the 0-based index n. The remembered
            // callback replaces only entry n; for example, a change at n = 2 overwrites key 2 and
            // keeps the other keys.
            paragraphs.forEachIndexed { n, text ->
                ReadingParagraph(
                    (n + 1).toString(), text, marks.value[n] ?: emptyList(), size.intValue,
                    remember(marks, n) {
                        { changed: List<ReadingMark> -> marks.value = marks.value + (n to changed) }
                    }
                )
            }
        }
    }
}
/**
 * A new media item is set only when the current mediaId differs from the paper id. Pressing play
 * again for the same paper resumes playback rather than restarting it.
 */
private fun playAudio(actions: UiActions, graph: StudyGraph, audio: JSONObject, id: String,
                      doc: JSONObject, player: MutableState<MediaController?>) {
    val p = player.value
    if (p == null) { actions.notify("播放器准备中，请稍后重试"); return }
    // graph.library.audio turns the file's "path" into the URI handed to the player.
    val uri = graph.library.audio(audio.getString("path"))
    if (p.currentMediaItem?.mediaId != id) {
        p.setMediaItem(MediaItem.Builder().setUri(uri).setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(doc.getString("title")).build()).build())
        p.prepare()
    }
    p.play()
}
/**
 * The practice route and the draft route use the id of the passage or prompt, not the paper id.
 */
private fun openPractice(navigate: (String) -> Unit, p: JSONObject) { navigate("practice/${p.getString("id")}") }
private fun openDraft(navigate: (String) -> Unit, p: JSONObject) { navigate("draft/${p.getString("id")}") }

// Loads a paper page image and lets the reader zoom and pan it, with a retry button on
// failure and a progress indicator while loading.
@Composable
private fun PaperPage(
    id: String,
    name: String,
    graph: StudyGraph,
    actions: UiActions,
) {
    // bitmap, failed, scale and both offsets are keyed by (id, name). Turning the page therefore
    // reloads the image and resets the zoom.
    var bitmap by remember(id, name) {
        mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null)
    }
    var failed by remember(id, name) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    var scale by remember(id, name) { mutableFloatStateOf(1f) }
    var offsetX by remember(id, name) { mutableFloatStateOf(0f) }
    var offsetY by remember(id, name) { mutableFloatStateOf(0f) }
    // failed is cleared first so that a retry shows the spinner again. Any non-cancellation error,
    // including an image that cannot be decoded, ends in the retry button.
    LaunchedEffect(id, name, retry) {
        failed = false
        try {
            bitmap = withContext(Dispatchers.IO) {
                loadPaperPage(graph, actions, id, name)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed = true
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This button returns the page to its unzoomed, centred view.
        TextButton(onClick = {
            scale = 1f
            offsetX = 0f
            offsetY = 0f
        }) { Text("重置缩放") }
        bitmap?.let { paperBitmap ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .pointerInput(id, name) {
                        // Scale is kept between 1 and 5. The pan limit is half the extra size, so
                        // a 1000 px wide box at scale 2 allows offsetX between -500 and 500, and
                        // scale 1 allows none. Re-clamping on every event pulls the offset back in
                        // while zooming out.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            val maxX = size.width * (scale - 1f) / 2f
                            offsetX = (offsetX + pan.x).coerceIn(-maxX, maxX)
                            val maxY = size.height * (scale - 1f) / 2f
                            offsetY = (offsetY + pan.y).coerceIn(-maxY, maxY)
                        }
                    },
            ) {
                // graphicsLayer scales around the centre by default, which is why the pan limits
                // are symmetric.
                Image(
                    bitmap = paperBitmap,
                    contentDescription = "原卷页面",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = offsetX,
                            translationY = offsetY,
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
        } ?: if (failed) {
            // Incrementing retry changes a key of the LaunchedEffect and starts a new load.
            TextButton(onClick = { retry += 1 }) { Text("重新加载原卷") }
        } else {
            CircularProgressIndicator()
        }
    }
}

/**
 * These suspend wrappers are the blocks that startLibraryRefresh, removeSavedLibrary and
 * saveLibrary pass to actions.run.
 */
private suspend fun refreshLibrary(library: OnlineLibrary, actions: UiActions) = library.refresh(actions.repo.api)
private suspend fun removeFromLibrary(library: OnlineLibrary, id: String) = library.remove(id)
private suspend fun saveToLibrary(library: OnlineLibrary, actions: UiActions, id: String) = library.save(actions.repo.api, id)
private suspend fun loadPaperPage(graph: StudyGraph, actions: UiActions, id: String, name: String): androidx.compose.ui.graphics.ImageBitmap {
  val bytes = graph.library.page(actions.repo.api, id, name)
  // BitmapFactory.decodeByteArray returns null for bytes it cannot decode. requireNotNull turns
  // that into an IllegalArgumentException, which PaperPage catches as a failure.
  return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)).asImageBitmap()
}

@Composable
private fun ColumnScope.LibraryItemContent(
    p: JSONObject,
    library: OnlineLibrary,
    id: String,
    navigate: (String) -> Unit,
    actions: UiActions,
) {
    Text(p.getString("title"), style = MaterialTheme.typography.titleMedium)
    Hint(
        "${p.getInt("pages")} 页 · ${if (p.getBoolean("has_audio")) "含听力音频" else "未提供听力音频"} · ${p.getInt("practice_count")} 道可练题目"
    )
    // A positive pending_count means some questions are not yet available, so the reader is
    // pointed to the full paper and answers.
    if (p.getInt("pending_count") > 0) {
        Hint("部分题目整理中，可先查看完整原卷与解析。")
    }
    Row(verticalAlignment = Alignment.Top) {
        Button(onClick = { openMaterial(navigate, id) }) { Text("阅读原卷") }
        Spacer(Modifier.width(8.dp))
        // library.saving holds the id being saved, and empty means none. Both buttons stay
        // disabled on every item while any save runs.
        if (id in library.savedIds) {
            TextButton(
                onClick = { removeSavedLibrary(actions, library, id) },
                enabled = library.saving.isEmpty(),
            ) { Text("移除离线") }
        } else {
            TextButton(
                onClick = { saveLibrary(actions, library, id) },
                enabled = library.saving.isEmpty(),
            ) {
                // The size uses integer division, so 5,500,000 bytes shows as 5 MB and anything
                // under 1 MiB shows as 0 MB.
                Text("离线保存 · ${p.getLong("bytes") / 1024 / 1024} MB")
            }
        }
    }
    // Progress appears only under the paper whose id matches library.saving.
    if (library.saving == id) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Hint(library.progress)
    }
}

private fun openMaterial(navigate: (String) -> Unit, id: String) {
    // The material route that MaterialScreen is reached by carries the paper id.
    navigate("material/$id")
}

private fun startLibraryRefresh(actions: UiActions, library: OnlineLibrary) {
    // The refresh goes through actions.run, like the save and remove handlers below.
    actions.run { refreshLibrary(library, actions) }
}

private fun removeSavedLibrary(actions: UiActions, library: OnlineLibrary, id: String) {
    actions.run { removeFromLibrary(library, id) }
}

private fun saveLibrary(actions: UiActions, library: OnlineLibrary, id: String) {
    actions.run { saveToLibrary(library, actions, id) }
}
