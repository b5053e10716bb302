package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ReadingMark
import cn.pribedor.study.data.strings
import org.json.JSONObject

// Shows either the original paper page or the scrollable paragraphs with their reading marks.
@Composable
private fun MaterialScreenBody(id: String, doc: JSONObject, graph: StudyGraph, actions: UiActions,
                               pane: MutableState<String>, page: MutableIntState, paragraphs: List<String>,
                               marks: MutableState<Map<Int, List<ReadingMark>>>, size: MutableIntState) {
    if (pane.value == "原卷") {
        // The page index must lie within the "pages" array.
        PaperPage(id, strings(doc.getJSONArray("pages"))[page.intValue], graph, actions)
    } else {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Marks are keyed by zero-based paragraph index, while the label shown is one-based.
            // Each callback is remembered per index and builds a new map from the latest value, so
            // other paragraphs' marks are kept.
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
private fun playAudio(actions: UiActions, graph: StudyGraph, audio: JSONObject, id: String,
                      doc: JSONObject, player: MutableState<MediaController?>) {
    val p = player.value
    // The controller stays null until it is connected, so playback is refused with a notice rather
    // than queued.
    if (p == null) { actions.notify("播放器准备中，请稍后重试"); return }
    val uri = graph.library.audio(audio.getString("path"))
    // Only swap and prepare when a different material is loaded; for the same id, play() resumes
    // from the current position instead of restarting.
    if (p.currentMediaItem?.mediaId != id) {
        p.setMediaItem(MediaItem.Builder().setUri(uri).setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(doc.getString("title")).build()).build())
        p.prepare()
    }
    p.play()
}
private fun openPractice(navigate: (String) -> Unit, p: JSONObject) { navigate("practice/${p.getString("id")}") }
private fun openDraft(navigate: (String) -> Unit, p: JSONObject) { navigate("draft/${p.getString("id")}") }
