package cn.pribedor.study.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ExamPaper
import cn.pribedor.study.core.ExamSection
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.Prompt
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest
import kotlinx.coroutines.delay

@Composable
private fun ExamScreenContent(
    id: String,
    graph: StudyGraph,
    events: List<StudyEvent>,
    actions: UiActions,
    navigate: (String) -> Unit,
) {
    // With no saved exam for this id, an empty body is shown.
    val saved = latest(events, "exam")[id] ?: return ScreenBody {}
    val initial = remember(id) { ExamState.from(id, saved.json()) }
    // A strict exam resumed under another clock while the wall clock reads well before its start is not resumed.
    if (initial.mode == "strict" && initial.clockIdentity != graph.clockIdentity &&
        System.currentTimeMillis() < initial.startedAt - 300_000L
    ) return ScreenBody {}
    // Under a new clock identity the elapsed-realtime anchors are rebased from the wall clock.
    val state = remember(id) {
        val session = if (initial.clockIdentity == graph.clockIdentity) initial else {
            val wall = System.currentTimeMillis()
            val realtime = SystemClock.elapsedRealtime()
            initial.copy(
                clockIdentity = graph.clockIdentity,
                elapsedDeadline = realtime + initial.remaining(wall),
                sectionElapsedStart = realtime - (wall - initial.sectionStartedAt),
            )
    }
        mutableStateOf(session)
    }
    val paper = graph.catalog.papers.firstOrNull { it.id == state.value.paperId } ?: return ScreenBody {}
    // The exam's chosen section indices, or every section of the paper when none are chosen.
    val indices = state.value.sectionIndices.ifEmpty { null }
    // Out-of-range indices are dropped, so state.value.section counts within this filtered list,
    // not within paper.sections.
    val sections = indices?.mapNotNull { paper.sections.getOrNull(it) } ?: paper.sections
    val section = sections.getOrNull(state.value.section)
    val passage = graph.catalog.passages.firstOrNull { it.id == section?.resourceId }
    val prompt = graph.catalog.prompts.firstOrNull { it.id == section?.resourceId }
    val player = rememberMediaController()
    // This is refreshed every 500 ms by the ticker and drives the countdown in the header.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val confirm = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }

    // Keying on paused restarts the loop on pause or resume. While paused only the displayed clock
    // is refreshed.
    LaunchedEffect(id, state.value.submitted, state.value.paused, player) {
        while (!state.value.submitted) {
            delay(500)
            now.longValue = System.currentTimeMillis()
            if (state.value.paused) continue
            val remaining = remainingMillis(graph, state, now.longValue)
            // Running out of overall time submits at once in every mode, and returning ends the
            // ticker.
            if (remaining == 0L) {
                submitExam(actions, state, submitting, sections, id, player, graph)
                return@LaunchedEffect
            }
            // Strict mode moves on past every section whose time has run out.
            if (state.value.mode == "strict") {
                var projected = state.value
                // The loop stops before the last section, because running out there submits the
                // exam instead of advancing.
                while (projected.section < sections.lastIndex && projected.sectionRemaining(now.longValue, sections[projected.section].seconds, graph.clockIdentity, SystemClock.elapsedRealtime()) == 0L)
                    // Each expired section pushes both the wall and elapsed-realtime anchors
                    // forward by its own length, so they stay in step. With 600-second sections
                    // and 1,300 s since section 0 began, this lands on section 2 with both anchors
                    // 1,200,000 ms later.
                    projected = projected.copy(section = projected.section + 1, sectionStartedAt = projected.sectionStartedAt + sections[projected.section].seconds * 1000L, audioPosition = 0L, question = 0, audioPlays = 0, sectionElapsedStart = projected.sectionElapsedStart + sections[projected.section].seconds * 1000L)
                if (projected.section != state.value.section) {
                    // The audio is stopped before the advanced state is saved.
                    endStrictAudio(player)
                    persistExam(actions, id, graph, state, projected)
                }
                // The last section running out ends the exam.
                if (state.value.section == sections.lastIndex && state.value.sectionRemaining(now.longValue, sections.last().seconds, graph.clockIdentity, SystemClock.elapsedRealtime()) == 0L) {
                    submitExam(actions, state, submitting, sections, id, player, graph)
                    return@LaunchedEffect
                }
            }
        }
    }

    LaunchedEffect(id, player, state.value.submitted, section?.resourceId) {
        // Saves progress every three seconds; the player's position counts only while it holds this section's passage.
        while (!state.value.submitted) {
            delay(3_000)
            // If the player holds another item, the last saved position is kept rather than a
            // position in unrelated audio.
            val live = player?.currentMediaItem?.mediaId == passage?.id
            val position = if (live) player?.currentPosition ?: 0L else state.value.audioPosition
            persistExam(actions, id, graph, state, state.value.copy(remainingMillis = remainingMillis(graph, state), audioPosition = position))
        }
    }

    ScreenBody {
        examScreenBody(paper, sections, section, graph, prompt, state, actions, id, passage, player, events, navigate, now, confirm, submitting)
    }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                examSubmitButton(player, graph, state, actions, id, confirm)
            },
            dismissButton = {
                examCancelButton(confirm)
            },
            title = { },
            text = { },
        )
    }
}

@Composable
private fun ColumnScope.examScreenBody(paper: ExamPaper, sections: List<ExamSection>, section: ExamSection?, graph: StudyGraph, prompt: Prompt?, state: MutableState<ExamState>, actions: UiActions, id: String, passage: Passage?, player: MediaController?, events: List<StudyEvent>, navigate: (String) -> Unit, now: MutableLongState, confirm: MutableState<Boolean>, submitting: MutableState<Boolean>) {
    Text(paper.title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
    Text("${state.value.section + 1}/${sections.size} ${section?.name.orEmpty()}  ·  ${remainingMillis(graph, state, now.longValue).formatMillis()}")
}
