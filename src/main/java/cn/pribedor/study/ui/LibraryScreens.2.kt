package cn.pribedor.study.ui

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ReadingMark
import cn.pribedor.study.media.ListeningService
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

@Composable
fun MaterialScreen(id: String, graph: StudyGraph, actions: UiActions, navigate: (String) -> Unit) {
    var paper by remember(id) { mutableStateOf<JSONObject?>(null) }
    var failure by remember(id) { mutableStateOf<String?>(null) }
    // Bumping this reruns the load for the same id.
    var retry by remember { mutableIntStateOf(0) }
    var pane by rememberSaveable(id) { mutableStateOf("原卷") }
    var page by rememberSaveable(id) { mutableIntStateOf(0) }
    var fullscreen by rememberSaveable { mutableStateOf(false) }
    var size by rememberSaveable { mutableIntStateOf(18) }
    // Keyed on pane, so switching panes drops the previous marks.
    var marks by remember(id, pane) { mutableStateOf<Map<Int, List<ReadingMark>>>(emptyMap()) }
    var audioPlayer by remember { mutableStateOf<MediaController?>(null) }
    // Keyed on Unit, so one controller serves the screen across id changes. releaseFuture on
    // dispose releases the built controller or cancels a build still pending.
    DisposableEffect(Unit) { val future = MediaController.Builder(graph.context, SessionToken(graph.context, ComponentName(graph.context, ListeningService::class.java))).buildAsync(); future.addListener({ audioPlayer = future.get() }, ContextCompat.getMainExecutor(graph.context)); onDispose { MediaController.releaseFuture(future) } }
    LaunchedEffect(id, retry) {
        failure = null
        // CancellationException is rethrown so that leaving the screen or changing id cancels the
        // load quietly instead of showing the network error.
        try { paper = graph.library.paper(actions.repo.api, id) } catch (error: CancellationException) { throw error } catch (_: Exception) { failure = "资料暂未打开，请检查网络后重试" }
    }
    WordLookupHost(graph.catalog::word) {
        MaterialScreenContent(size, fullscreen, paper, failure, { retry++ }, pane, id, graph, actions, page, marks, audioPlayer, navigate)
    }
}
