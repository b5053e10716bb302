/*
 * Lists exam papers and past attempts, starts a timed mock exam and runs it until submission.
 * Changes to a running exam go as a new ExamState through persistExamState, which canonicalizes
 * it, sets the in-memory MutableState and records it as an "exam" event; the exam screen opens an
 * exam from its latest such event. Two coroutines in ExamScreenContent drive it: a half-second
 * ticker that refreshes the shown time, moves strict exams past expired sections and submits when
 * time runs out, and a three-second autosave that also captures the audio position. Deadlines are
 * kept on both the wall clock and the elapsed-realtime clock, tagged with the graph's clock
 * identity, and rebased when that identity differs. submitExam writes answer, draft and final exam
 * events in one append.
 */
package cn.pribedor.study.ui

import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ExamPaper
import cn.pribedor.study.core.ExamSection
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.Paragraph
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.Prompt
import cn.pribedor.study.core.Question
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest
import cn.pribedor.study.core.questionTypeTitle
import cn.pribedor.study.core.readingMarks
import cn.pribedor.study.core.readingNote
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Builds the list from the latest "exam" event per entity and hands the saveable choice state down
 * to ExamListScreenBody.
 */
@Composable
fun ExamListScreen(
    graph: StudyGraph,
    events: List<StudyEvent>,
    actions: UiActions,
    navigate: (String) -> Unit,
) {
    // The mode holds the chip label itself, so startPaper maps the label to the stored mode code;
    // rememberSaveable keeps all three choices across recreation.
    val mode = rememberSaveable { mutableStateOf("严格模拟") }
    val minutes = rememberSaveable { mutableStateOf("130") }
    // Modules are one comma-joined string of Module names, e.g. "writing,reading", which the
    // checkboxes and startPaper split back into a set.
    val modules = rememberSaveable { mutableStateOf("writing,listening,reading,translation") }
    // Latest exam snapshots that belong to a paper, newest first.
    val snapshots = events.latest("exam").values
        .filter { it.json().has("paper_id") }
        .map { ExamState.from(it.entityId, it.json()) }
        .sortedByDescending(ExamState::startedAt)
    ScreenBody {
        ExamListScreenBody(navigate, snapshots, actions, graph, mode, minutes, modules)
    }
}

// Exam list screen body: the mode, time and module choices, the paper cards and the history rows.
@Composable
fun ColumnScope.ExamListScreenBody(
    navigate: (String) -> Unit,
    snapshots: List<ExamState>,
    actions: UiActions,
    graph: StudyGraph,
    modeState: MutableState<String>,
    minutesState: MutableState<String>,
    modulesState: MutableState<String>
) {
    Title(
        title = "模拟考试",
        body = "时限、顺序、题型和权重由试卷资源模板提供，不假定考试结构永远不变。"
    )
    // Opens the "library" route.
    TextButton(onClick = { navigate("library") }) { Text("资料设置") }
    // These labels are also the values stored in modeState, so startPaper and the button label
    // depend on them.
    val modes = listOf("严格模拟", "自由模拟", "专项测试")
    val mode = modeState.value
    Choices(
        options = modes,
        selected = mode,
        onSelected = { modeState.value = it }
    )
    // The time-limit field and module checkboxes appear only when the mode differs from the
    // literal compared here; startPaper ignores both in strict mode.
    if (modeState.value != "\u4e25\u683c\u6a21\u62df") {
        OutlinedTextField(
            value = minutesState.value,
            // Only digits are kept in the time limit
            onValueChange = { minutesState.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("时限分钟") }
        )
        val modules = listOf("writing", "listening", "reading", "translation")
        // Each checkbox re-splits the stored string and rejoins the set after adding or removing
        // one name; unticking every box leaves no real module name, so startPaper finds no
        // matching section and the exam screen then uses every section.
        modules.forEach { module ->
            val selectedModules = modulesState.value.split(',').toSet()
            Row {
                val enabled = module in selectedModules
                Checkbox(
                    checked = enabled,
                    onCheckedChange = { wanted ->
                        val updated = if (wanted) selectedModules + module else selectedModules - module
                        modulesState.value = updated.joinToString(",")
                    }
                )
                // Module.valueOf needs each name in the list above to match a Module constant
                // exactly, or it throws.
                Text(Module.valueOf(module).title, Modifier.padding(12.dp))
            }
        }
    }
    graph.catalog.papers.forEach { paper ->
        Text(paper.title, style = MaterialTheme.typography.titleMedium)
        Hint(paper.source)
        // The default time is the sum of section seconds shown in whole minutes by integer
        // division, e.g. sections of 1,800 s and 6,030 s give 7,830 s and "130 分钟".
        var defaultSeconds = 0
        paper.sections.forEach {
            defaultSeconds += it.seconds
        }
        val minutesText = defaultSeconds / 60
        var detail = "${paper.sections.size} 节 · 默认 $minutesText 分钟"
        if (paper.sample) {
            detail = "$detail · sample，题量不等同完整历年真题"
        }
        Hint(detail)
        // Starts this paper with whatever mode, minutes and modules are chosen at the moment of
        // the tap.
        FilledTonalButton(
            onClick = {
                startPaper(
                    actions = actions,
                    paper = paper,
                    graph = graph,
                    navigate = navigate,
                    modeState = modeState,
                    modulesState = modulesState,
                    minutesState = minutesState
                )
            }
        ) {
            Text("开始${modeState.value}")
        }
        HorizontalDivider()
    }
    Section("进行中与历史")
    if (snapshots.isEmpty()) {
        Hint("暂无模拟记录。")
    }
    // Rows tell strict apart from both other modes and show whether the snapshot was submitted,
    // with the start time as local date-time in the device zone.
    snapshots.forEach { snapshot ->
        val title = (if (snapshot.mode == "strict") "严格" else "自由/专项") +
                " · " + (if (snapshot.submitted) "已交卷" else "继续考试")
        val body = Instant.ofEpochMilli(snapshot.startedAt).atZone(ZoneId.systemDefault())
            .toLocalDateTime().toString()
        MenuRow(
            title = title,
            body = body,
            onClick = { examSnapshotOpen(navigate = navigate, state = snapshot) }
        )
    }
}

/**
 * Starts the paper in the chosen mode: strict takes the paper's own time and every section, the
 * other modes the chosen minutes and modules. The first "exam" snapshot is recorded, then the exam
 * opens.
 */
private fun startPaper(actions: UiActions, paper: ExamPaper, graph: StudyGraph, navigate: (String) -> Unit, modeState: MutableState<String>, modulesState: MutableState<String>, minutesState: MutableState<String>) {
    // Any other label, here only the third chip, is stored as "专项"; elsewhere only "strict" is
    // tested, so free and 专项 exams behave alike.
    val mode = when (modeState.value) { "严格模拟" -> "strict"; "自由模拟" -> "free"; else -> "专项" }
    val chosen = modulesState.value.split(',').toSet()
    // An empty list is read by the exam screen as every section; in the other modes only sections
    // whose module name was ticked are kept, e.g. ticking only reading on a writing, listening,
    // reading paper gives [2].
    val indices = if (mode == "strict") emptyList() else paper.sections.indices.filter { paper.sections[it].module.name in chosen }
    // Strict takes the paper's summed section seconds; otherwise the typed minutes, or 130 when
    // the field is empty, e.g. "90" gives 5,400,000 ms.
    val totalMs = if (mode == "strict") paper.sections.sumOf { it.seconds } * 1000L else (minutesState.value.toIntOrNull() ?: 130) * 60_000L
    // The deadline is set on both clocks, wall time plus the total and elapsed realtime plus the
    // total, and tagged with the current clock identity so a later session can tell whether the
    // elapsed anchors still apply.
    val wall = System.currentTimeMillis()
    val elapsed = SystemClock.elapsedRealtime()
    val state = ExamState(UUID.randomUUID().toString(), paper.id, mode, wall, wall + totalMs, remainingMs = totalMs, sectionIndices = indices, clockIdentity = graph.clockIdentity, deadlineElapsed = elapsed + totalMs, sectionElapsedStart = elapsed)
    // The exam screen finds an exam only through the latest recorded "exam" event for its id, so
    // the snapshot is recorded before navigating.
    actions.record("exam", state.id, state.json())
    navigate("exam/${state.id}")
}

/**
 * Submitted and running snapshots open the same route; the exam screen shows the report for
 * submitted ones.
 */
private fun examSnapshotOpen(navigate: (String) -> Unit, state: ExamState) = navigate("exam/${state.id}")

/**
 * Wraps the exam content in a word lookup host that uses the catalog's word function.
 */
@Composable
fun ExamScreen(
    id: String,
    graph: StudyGraph,
    events: List<StudyEvent>,
    actions: UiActions,
    navigate: (String) -> Unit,
) {
    val catalog = graph.catalog
    WordLookupHost(catalog::word) {
        ExamScreenContent(id, graph, events, actions, navigate)
    }
}

@Composable
private fun ExamScreenContent(
    id: String,
    graph: StudyGraph,
    events: List<StudyEvent>,
    actions: UiActions,
    navigate: (String) -> Unit,
) {
    // A missing snapshot renders an empty body; the snapshot is parsed once per id, so later
    // events for the same id do not replace the in-memory state while the screen stays composed.
    val saved = events.latest("exam")[id] ?: return ScreenBody {}
    val initial = remember(id) { ExamState.from(id, saved.json()) }
    // A strict exam resumed under another clock while the wall clock reads well before its start is not resumed.
    if (initial.mode == "strict" && initial.clockIdentity != graph.clockIdentity &&
        System.currentTimeMillis() < initial.startedAt - 300_000L
    ) return ScreenBody {}
    // Under a new clock identity the elapsed-realtime anchors are rebased from the wall clock.
    val state = remember(id) {
        // Example: 120,000 ms since the section started by the wall clock and an elapsed reading
        // of 5,000,000 give sectionElapsedStart 4,880,000, and the deadline becomes the elapsed
        // reading plus the wall-clock remaining time. The rebased copy lives in memory until the
        // next save writes it.
        val session = if (initial.clockIdentity == graph.clockIdentity) initial else {
            val wall = System.currentTimeMillis()
            val realtime = SystemClock.elapsedRealtime()
            initial.copy(
                clockIdentity = graph.clockIdentity,
                deadlineElapsed = realtime + initial.remaining(wall),
                sectionElapsedStart = realtime - (wall - initial.sectionStartedAt),
            )
    }
        mutableStateOf(session)
    }
    // An unknown paper id also renders an empty body.
    val paper = graph.catalog.papers.firstOrNull { it.id == state.value.paperId } ?: return ScreenBody {}
    // The exam's chosen section indices, or every section of the paper when none are chosen.
    val indices = state.value.sectionIndices.ifEmpty { null }
    val sections = indices?.mapNotNull { paper.sections.getOrNull(it) } ?: paper.sections
    // section is null once the index passes the last section; the passage and prompt are both
    // looked up by its resource id, and the body shows whichever is found.
    val section = sections.getOrNull(state.value.section)
    val passage = graph.catalog.passages.firstOrNull { it.id == section?.resourceId }
    val prompt = graph.catalog.prompts.firstOrNull { it.id == section?.resourceId }
    val player = rememberMediaController()
    // Wall time refreshed by the ticker; the body reads it, so the timers recompose every half
    // second.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Set by finishSection in strict mode to show the end-section dialog.
    val confirm = remember { mutableStateOf(false) }
    // Keeps submitExam from running twice, e.g. timer expiry and a tap together, and disables the
    // submit button meanwhile.
    val submitting = remember { mutableStateOf(false) }

    // Keys include paused and submitted, so pausing, resuming or submitting restarts or ends this
    // loop; while paused it only refreshes now.
    LaunchedEffect(id, state.value.submitted, state.value.paused, player) {
        while (!state.value.submitted) {
            delay(500)
            now.longValue = System.currentTimeMillis()
            if (state.value.paused) continue
            // No total time left submits the exam and stops the loop.
            val remaining = remainingMillis(graph, state, now.longValue)
            if (remaining == 0L) {
                submitExam(actions, state, submitting, sections, id, player, graph)
                return@LaunchedEffect
            }
            // Strict mode moves on past every section whose time has run out.
            if (state.value.mode == "strict") {
                // Example with sections of 600 s and 900 s and 700 s gone since section 0 started:
                // section 0 has nothing left, so projected moves to section 1 with both start
                // anchors pushed 600,000 ms forward, to when section 0 was due to end. A long
                // absence can skip several sections in one tick; the last index is handled below.
                var projected = state.value
                while (projected.section < sections.lastIndex && projected.sectionRemaining(now.longValue, sections[projected.section].seconds, graph.clockIdentity, SystemClock.elapsedRealtime()) == 0L)
                    projected = projected.copy(section = projected.section + 1, sectionStartedAt = projected.sectionStartedAt + sections[projected.section].seconds * 1000L, audioPosition = 0L, questionIndex = 0, audioPlays = 0, sectionElapsedStart = projected.sectionElapsedStart + sections[projected.section].seconds * 1000L)
                // Audio is stopped and the state saved only when the section actually changed;
                // persistExamState also replaces state.value, so the check below sees the new
                // section.
                if (projected.section != state.value.section) {
                    endStrictAudio(player)
                    persistExamState(actions, id, graph, state, projected)
                }
                // The last section running out ends the exam.
                if (state.value.section == sections.lastIndex && state.value.sectionRemaining(now.longValue, sections.last().seconds, graph.clockIdentity, SystemClock.elapsedRealtime()) == 0L) {
                    submitExam(actions, state, submitting, sections, id, player, graph)
                    return@LaunchedEffect
                }
            }
        }
    }

    // Keyed on the section's resource, so moving to another section restarts the save timer.
    LaunchedEffect(id, player, state.value.submitted, section?.resourceId) {
        // Saves progress every three seconds; the player's position counts only while it holds this section's passage.
        while (!state.value.submitted) {
            delay(3_000)
            val live = player?.currentMediaItem?.mediaId == passage?.id
            val position = if (live) player?.currentPosition ?: 0L else state.value.audioPosition
            // Each save stores the current total remaining time in remainingMs before
            // persistExamState canonicalizes it.
            persistExamState(actions, id, graph, state, state.value.copy(remainingMs = remainingMillis(graph, state), audioPosition = position))
        }
    }

    ScreenBody {
        ExamScreenBody(paper, sections, section, graph, prompt, state, actions, id, passage, player, events, navigate, now, confirm, submitting)
    }
    // Shown only for strict section endings; confirming goes through EndSectionButton, dismissing
    // just closes it.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            confirmButton = {
                EndSectionButton(player, graph, state, actions, id, confirm)
            },
            dismissButton = {
                CancelButton(confirm)
            },
            title = { },
            text = { },
        )
    }
}

@Composable
private fun ColumnScope.examScreenBody(paper: ExamPaper, sections: List<ExamSection>, section: ExamSection?, graph: StudyGraph, prompt: Prompt?, state: MutableState<ExamState>, actions: UiActions, id: String, passage: Passage?, player: MediaController?, events: List<StudyEvent>, navigate: (String) -> Unit, now: MutableLongState, confirm: MutableState<Boolean>, submitting: MutableState<Boolean>) {
    Text(paper.title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
    Text("${state.value.section + 1}/${sections.size} ${section?.module?.title.orEmpty()}  ·  ${duration(remainingMillis(graph, state, now.longValue))}")
}

// Re-anchors deadlines measured on the elapsed clock to wall-clock time before the state is saved.
private fun canonical(graph: StudyGraph, updated: ExamState): ExamState {
    // Nothing is rebased when the state belongs to another clock identity or has no elapsed
    // deadline (0 or less).
    if(updated.clockIdentity != graph.clockIdentity || updated.deadlineElapsed <= 0L) return updated
    val wallNow = System.currentTimeMillis()
    val elapsedNow = SystemClock.elapsedRealtime()
    val remaining = updated.remaining(wallNow, graph.clockIdentity, elapsedNow)
    // A paused non-strict exam stores wall now plus the remaining time, so the saved deadline
    // follows the pause; otherwise the elapsed deadline is shifted by the wall-minus-elapsed
    // offset, e.g. deadlineElapsed 1,000,000 and elapsedNow 400,000 give a deadline 600,000 ms
    // after wall now.
    val deadline = if(updated.paused && updated.mode != "strict") wallNow + remaining else updated.deadlineElapsed + wallNow - elapsedNow
    // deadlineElapsed minus totalMs is the elapsed instant the full time began, so this is how
    // long the exam has run; strict exams rewrite startedAt and sectionStartedAt as wall now minus
    // these spans, matching the wall anchors to the elapsed ones.
    val elapsedTotalAtSave = elapsedNow - (updated.deadlineElapsed - updated.totalMs)
    val elapsedSectionAtSave = elapsedNow - updated.sectionElapsedStart
    return updated.copy(
        deadline = deadline,
        startedAt = if(updated.mode == "strict") wallNow - elapsedTotalAtSave else updated.startedAt,
        sectionStartedAt = if(updated.mode == "strict") wallNow - elapsedSectionAtSave else updated.sectionStartedAt
    )
}
/**
 * Write path used by the handlers here: canonicalize, update the in-memory state, then record the
 * snapshot as the latest "exam" event for this id.
 */
private fun persistExamState(actions: UiActions, id: String, graph: StudyGraph, state: MutableState<ExamState>, next: ExamState) { val saved = canonical(graph, next); state.value = saved; actions.record("exam", id, saved.json()) }
/**
 * The wall time defaults to the current time; the elapsed reading is always taken at the call.
 */
private fun remainingMillis(graph: StudyGraph, state: MutableState<ExamState>, now: Long = System.currentTimeMillis()) =
    state.value.remaining(now, graph.clockIdentity, SystemClock.elapsedRealtime())
/**
 * Lifts ListeningService's strict lock on the current item; the service also pauses it.
 */
private fun endStrictAudio(player: MediaController?) {
    // With no controller this does nothing.
    player?.sendCustomCommand(SessionCommand("end_strict", Bundle.EMPTY), Bundle.EMPTY)
}
/**
 * Returns at once if the exam is already submitted or a submission is running.
 */
private fun submitExam(actions: UiActions, state: MutableState<ExamState>, submitting: MutableState<Boolean>, sections: List<ExamSection>, id: String, player: MediaController?, graph: StudyGraph) {
    if(!state.value.submitted && !submitting.value) {
        submitting.value=true
        actions.run {
            try {
                // The final snapshot is unpaused, submitted and canonicalized before anything is
                // written.
                val end = canonical(graph, state.value.copy(paused=false, submitted=true))
                // Only passage questions of the exam's sections are scored; prompt sections become
                // drafts below.
                val sectionObjectives=sections.flatMap { section -> graph.catalog.passages.firstOrNull { it.id==section.resourceId }?.questions.orEmpty() }
                val attempts=sectionObjectives.map { question ->
                    val attemptId=UUID.nameUUIDFromBytes("$id:${question.id}".toByteArray()).toString()
                    // An unanswered question reads as null and does not match question.answer, so
                    // it counts as incorrect; elapsed_ms is total minus remaining, clamped to
                    // 0..43,200,000 ms (12 hours).
                    StudyEvent(attemptId,"answer",question.id,payload=JSONObject().put("correct",state.value.answers[question.id]==question.answer).put("selected",state.value.answers[question.id].orEmpty()).put("module","exam").put("elapsed_ms",(state.value.totalMs - remainingMillis(graph, state)).coerceIn(0L,43_200_000L)).put("attempt_id",id).put("mode",state.value.mode).toString())
                }
                val drafts=sections.mapNotNull { section -> graph.catalog.prompts.firstOrNull { it.id==section.resourceId } }.map { prompt ->
                    StudyEvent(kind="draft",entityId=prompt.id,payload=JSONObject().put("module",prompt.module.name).put("text",state.value.drafts[prompt.id].orEmpty()).put("prompt",prompt.text).put("started_at",state.value.startedAt).put("exam_id",id).toString())
                }
                // Attempts, drafts and the final snapshot go out in one append; state.value is
                // marked submitted only after it returns, so a failing append leaves the exam open
                // and, with submitting cleared in finally, submittable again.
                actions.repo.append(attempts + drafts + StudyEvent(kind="exam",entityId=id,payload=end.json().toString()))
                state.value=end
                endStrictAudio(player)
                graph.syncSoon()
            } finally {
                submitting.value=false
            }
        }
    }
}

@Composable private fun SectionPlan(title:String,count:Int,seconds:Int,requiresVoice:Boolean=false)=SectionPlan(title,count,seconds,requiresVoice,false)
@Composable private fun SectionPlan(title:String,count:Int,seconds:Int,requiresVoice:Boolean,elapsed:Boolean){Surface(color=MaterialTheme.colorScheme.surfaceContainerLow,shape=MaterialTheme.shapes.medium){Column(Modifier.padding(14.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){Text(title,fontWeight=FontWeight.Bold);Text("$count 题${if(seconds>0) " · ${if(elapsed) "累计 ${seconds/60} 分钟" else "建议 ${seconds/60} 分钟"}" else ""}");if(requiresVoice)Badge{Text("需系统语音识别")}} }}

private fun openDraft(navigate: (String) -> Unit, prompt: Prompt) = navigate("draft/${prompt.id}")
/**
 * Pausing stops the player before saving ExamState.pause; resuming saves ExamState.resume. Both
 * receive wall time, clock identity and elapsed time.
 */
private fun togglePause(graph: StudyGraph, player: MediaController?, state: MutableState<ExamState>, actions: UiActions, id: String) {
    if (state.value.paused) persistExamState(actions, id, graph, state, state.value.resume(System.currentTimeMillis(), graph.clockIdentity, SystemClock.elapsedRealtime())) else { player?.pause(); persistExamState(actions, id, graph, state, state.value.pause(System.currentTimeMillis(), graph.clockIdentity, SystemClock.elapsedRealtime())) }
}
/**
 * Called for each keystroke in the draft field, so every edit is saved as a snapshot and followed
 * by graph.interaction().
 */
private fun saveDraft(prompt: Prompt, graph: StudyGraph, state: MutableState<ExamState>, actions: UiActions, id: String, value: String) {
    // Drafts longer than 20000 characters are ignored.
    if (value.length <= 20000) { persistExamState(actions, id, graph, state, state.value.copy(drafts = state.value.drafts + (prompt.id to value))); graph.interaction() }
}
/**
 * Plays the passage's audio and marks it consumed; with no local audio it only shows a notice.
 */
private fun playPassage(graph: StudyGraph, passage: Passage, actions: UiActions, played: Boolean, player: MediaController?, state: MutableState<ExamState>, id: String) {
    val uri = graph.catalog.audioUri(passage.audio) ?: run { actions.notify("本节音频尚未下载"); return }
    // In strict mode, already played audio may only be resumed from an unfinished position.
    if (state.value.mode == "strict" && played && state.value.audioPosition !in 1 until passage.durationMs) return
    // Example for the strict check above: with durationMs 120,000, a saved position of 45,000
    // resumes, while 0 or 120,000 returns without playing.
    if ((player?.currentMediaItem?.mediaId) != passage.id) {
        // A new item is loaded only when the controller holds a different media id, starting at
        // the saved position and carrying the strict flag in its extras; the same passage just
        // continues.
        player?.setMediaItem(MediaItem.Builder().setUri(uri).setMediaId(passage.id).setMediaMetadata(MediaMetadata.Builder().setTitle(passage.title).setExtras(Bundle().apply { putBoolean("strict", state.value.mode == "strict") }).build()).build(), state.value.audioPosition)
        player?.prepare()
    }
    player?.play()
    // Adding the passage to audioConsumed turns the button into resume and arms the strict replay
    // check.
    persistExamState(actions, id, graph, state, state.value.copy(audioConsumed = state.value.audioConsumed + passage.id))
}
/**
 * Saves the answer through ExamState.choose.
 */
private fun chooseOption(question: Question, state: MutableState<ExamState>, actions: UiActions, id: String, graph: StudyGraph, key: String) =
    persistExamState(actions, id, graph, state, state.value.choose(question.id, key))
/**
 * Strict mode asks for confirmation first; the other modes pause audio and advance at once,
 * resetting audio position and passage and question indices but not the section clocks.
 */
private fun finishSection(player: MediaController?, state: MutableState<ExamState>, confirm: MutableState<Boolean>, actions: UiActions, id: String, graph: StudyGraph) {
    if (state.value.mode == "strict") {
        confirm.value = true
    } else {
        player?.pause(); persistExamState(actions, id, graph, state, state.value.copy(section = state.value.section + 1, audioPosition = 0, passageIndex = 0, questionIndex = 0))
    }
}
@Composable private fun EndSectionButton(player: MediaController?, graph: StudyGraph, state: MutableState<ExamState>, actions: UiActions, id: String, confirm: MutableState<Boolean>) {
    // Remembered on its inputs so the dialog button keeps one lambda across recompositions.
    val onClick = remember(player, graph, state, actions, id) { {
        endStrictAudio(player)
        // This also restarts the section clocks and stamps audioAt and playbackStartedElapsed, which
        // the non-strict advance leaves unchanged.
        persistExamState(actions, id, graph, state, state.value.copy(section = state.value.section + 1, sectionStartedAt = System.currentTimeMillis(), sectionElapsedStart = SystemClock.elapsedRealtime(), audioPosition = 0, passageIndex = 0, questionIndex = 0, audioAt = System.currentTimeMillis(), playbackStartedElapsed = SystemClock.elapsedRealtime()))
        confirm.value = false
    } }
    TextButton(onClick) { Text("结束") }
}
@Composable private fun CancelButton(confirm: MutableState<Boolean>) {
    val onClick = remember { { confirm.value = false } }
    TextButton(onClick) { Text("取消") }
}
@Composable private fun SelectionContainerText(text: String) { SelectionContainer { Text(text) } }

/**
 * Reading layout: question and article panes side by side in landscape, switched by chips in
 * portrait, or the article alone in a full-screen view. Scroll, pane and question changes are
 * reported through changed, which the caller saves.
 */
@Composable
private fun ExamReadingPane(
    passage: Passage,
    state: ExamState,
    events: List<StudyEvent>,
    actions: UiActions,
    changed: (ExamState) -> Unit,
) {
    // 阅读窗格余下的瞬时 UI 以文章为身份：切换文章即重置，横竖屏切换则保留。
    var pane by rememberSaveable(passage.id) { mutableStateOf("题目") }
    // Plain remember, so unlike the pane, full-screen flag and text size this resets on recreation
    // and is not tied to the passage.
    var showParagraphMenu by remember { mutableStateOf(false) }
    var fullScreenArticle by rememberSaveable(passage.id) { mutableStateOf(false) }
    val articleTextSize = rememberSaveable(passage.id) { mutableIntStateOf(18) }
    // Latest note event per key, used for paragraph marks.
    val noteEvents = events.latest("note")
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The list starts at the saved scroll index; later changes to state.scroll do not move it.
    val article = rememberLazyListState(initialFirstVisibleItemIndex = state.scroll)
    val scope = rememberCoroutineScope()
    // The collector below outlives recompositions, so it reads the current state and callback
    // through these holders instead of restarting.
    val currentState = rememberUpdatedState(state)
    val currentChanged = rememberUpdatedState(changed)
    LaunchedEffect(passage.id) {
        // Each change of the first visible paragraph is saved into the exam's scroll field.
        snapshotFlow { article.firstVisibleItemIndex }
            .collect {
                currentChanged.value(currentState.value.copy(scroll = it))
            }
    }
    // Both panes are lambdas so the same content can sit in the landscape row, the portrait switch
    // or the full-screen view.
    val articlePane = @Composable {
        ExamReadingArticle(
            article = article,
            passage = passage,
            paragraphNotes = noteEvents,
            textSize = articleTextSize,
            actions = actions,
        )
    }
    // Locating a paragraph stores the article pane in the exam state, switches the local pane,
    // closes the menu and jumps, without animation, to that paragraph's list index.
    val questionPane = @Composable {
        QuestionPaneContent(
            passage = passage,
            state = state,
            changed = changed,
            showParagraphMenu = showParagraphMenu,
            onToggleParagraphMenu = { showParagraphMenu = !showParagraphMenu },
            onLocate = { index ->
                changed(state.copy(pane = "文章"))
                pane = "文章"
                showParagraphMenu = false
                scope.launch { article.scrollToItem(index) }
            },
        )
    }
    // 窄屏才需要题文切换；横向双栏已经并排显示。
    if (!landscape) Choices(listOf("题目", "文章"), pane) { pane = it }
    TextButton(onClick = { fullScreenArticle = true }) {
        Text("全屏辅助")
    }
    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Example: portrait height 800 dp gives 540 dp; landscape height 400 dp gives 200, raised to
    // the 220 dp floor.
    val readingHeight = (screenHeightDp - if (landscape) 200 else 260).coerceAtLeast(220).dp
    Box(Modifier.fillMaxWidth().height(readingHeight)) {
        when {
            // In full screen the inline area stays empty, so the article list and its list state
            // are composed only in the full-screen view.
            fullScreenArticle -> Unit
            landscape -> Row {
                Box(Modifier.weight(1f)) { articlePane() }
                VerticalDivider()
                Box(Modifier.weight(1f)) { questionPane() }
            }
            else -> when (pane) {
                "文章" -> articlePane()
                else -> questionPane()
            }
        }
    }
    // Size changes here write the saveable text size that the article paragraphs read.
    if (fullScreenArticle) {
        ReadingFullscreen(
            title = passage.title,
            textSize = readingTextSize(articleTextSize),
            onSize = { setReadingTextSize(articleTextSize, it) },
            onClose = {
                // 关闭全屏后回到文章页。
                fullScreenArticle = false
                pane = "文章"
            },
            content = articlePane,
        )
    }
}

// Question side of the reading section: header, answered-question strip, answers,
// a menu to jump to a paragraph of the article, and previous/next navigation.
@Composable
private fun QuestionPaneContent(
    passage: Passage,
    state: ExamState,
    changed: (ExamState) -> Unit,
    showParagraphMenu: Boolean,
    onToggleParagraphMenu: () -> Unit,
    onLocate: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index is clamped into the question range, e.g. 7 with five questions shows index 4;
        // with no questions the range is 0..0, getOrNull returns null and the pane stays empty.
        val question = passage.questions.getOrNull(
            state.questionIndex.coerceIn(
                0,
                passage.questions.lastIndex.coerceAtLeast(0),
            ),
        )
        if (question != null) {
            TrainingHeader(
                sectionTitle = "阅读作答",
                progressIndex = state.questionIndex + 1,
                progressTotal = passage.questions.size,
                contextLabel = questionTypeTitle(question.type),
            )
            // A question counts as answered when its id has any stored answer.
            QuestionStrip(
                count = passage.questions.size,
                selectedIndex = state.questionIndex,
                answeredIndices = passage.questions.indices
                    .filter { state.answers[passage.questions[it].id] != null }
                    .toSet(),
                onSelect = { idx ->
                    changed(state.copy(questionIndex = idx))
                },
            )
            LookupText(question.stem, style = MaterialTheme.typography.titleMedium)
            // An unanswered question passes an empty selection.
            QuestionAnswers(
                question = question,
                selected = state.answers[question.id] ?: "",
                onSelected = { key -> onChoiceSelected(changed, state, question, key) },
            )
            Box {
                TextButton(onClick = onToggleParagraphMenu) { Text("选择段落") }
                // Dismissing calls the toggle, which closes the open menu.
                DropdownMenu(
                    expanded = showParagraphMenu,
                    onDismissRequest = onToggleParagraphMenu,
                ) {
                    passage.paragraphs.forEachIndexed { i, p ->
                        DropdownMenuItem(
                            text = { Text("段落 ${p.id}") },
                            // Close the menu, show the article and scroll it to the chosen paragraph
                            onClick = { onLocate(i) },
                        )
                    }
                }
            }
            Row {
                // The enabled checks keep the index in range; onPreviousQuestion and
                // onNextQuestion do no bounds checking of their own.
                TextButton(
                    onClick = { onPreviousQuestion(changed, state) },
                    enabled = state.questionIndex > 0,
                ) { Text("上一题") }
                TextButton(
                    onClick = { onNextQuestion(changed, state) },
                    enabled = state.questionIndex < passage.questions.lastIndex,
                ) { Text("下一题") }
            }
        }
    }
}

// Body of the exam screen: the title, the report once submitted, the timers,
// the prompt and passage panes, the section navigation and the submit button.
@Composable
private fun ColumnScope.ExamScreenBody(
    paper: ExamPaper,
    sections: List<ExamSection>,
    section: ExamSection?,
    graph: StudyGraph,
    prompt: Prompt?,
    state: MutableState<ExamState>,
    actions: UiActions,
    id: String,
    passage: Passage?,
    player: MediaController?,
    events: List<StudyEvent>,
    navigate: (String) -> Unit,
    now: MutableLongState,
    confirm: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
) {
    Title(
        paper.title,
        (if (state.value.mode == "strict") "严格模拟，分节限时，隐藏答案" else "自由/专项练习，可暂停恢复") +
            " · 自动保存答题快照",
    )
    // Once submitted only the report shows, and the function returns after it.
    if (state.value.submitted) {
        Section("考试报告")
        for (item in sections) {
            val itemPassage = graph.catalog.passages.firstOrNull { it.id == item.resourceId }
            if (itemPassage != null) {
                // Unanswered questions count as wrong; the divisor is at least 1, so a passage
                // with no questions shows 0 instead of dividing by zero.
                val correct = itemPassage.questions.count { state.value.answers[it.id] == it.answer }
                Text(
                    "${item.module.title} / ${itemPassage.type}：$correct / ${itemPassage.questions.size}，正确率 " +
                        percentage(correct.toDouble() / itemPassage.questions.size.coerceAtLeast(1))
                )
                for (question in itemPassage.questions) {
                    Text(
                        "${question.stem}\n选择 ${state.value.answers[question.id] ?: "未答"} · 正确 ${question.answer}\n${question.explanation}"
                    )
                    HorizontalDivider()
                }
            } else {
                // Non-passage sections show the saved draft and its length in characters, with a
                // button to the draft route.
                graph.catalog.prompts.firstOrNull { it.id == item.resourceId }?.let { itemPrompt ->
                    Text("${itemPrompt.module.title}：${state.value.drafts[itemPrompt.id]?.length ?: 0} 字符")
                    SelectionContainerText(state.value.drafts[itemPrompt.id] ?: "")
                    TextButton(onClick = { openDraft(navigate, itemPrompt) }) { Text("调用批改") }
                }
            }
        }
        Hint(
            "报告是客观题原始正确率，不折算为官方常模710分。写作/翻译仅在主动调用批改后提供非官方练习估分；严格与自由记录分开保存。"
        )
        return
    }
    // With no current section its length is taken as 0.
    val currentSectionLeft =
        state.value.sectionRemaining(
            now.longValue,
            section?.seconds ?: 0,
            graph.clockIdentity,
            SystemClock.elapsedRealtime(),
        )
    // In strict mode the total is capped by this section plus the full time of the sections still ahead.
    val totalLeft =
        if (state.value.mode == "strict") {
            // Example: 3,000,000 ms total left, 200,000 in this section and later sections of 900
            // s and 600 s give min(3,000,000, 1,700,000) = 1,700,000.
            min(
                remainingMillis(graph, state, now.longValue),
                currentSectionLeft + sections.drop(state.value.section + 1).sumOf { it.seconds } * 1000L,
            )
        } else {
            remainingMillis(graph, state, now.longValue)
        }
    Text("剩余 ${duration(totalLeft)}", style = MaterialTheme.typography.headlineMedium)
    if (state.value.mode == "strict") {
        Text("本节剩余 ${duration(currentSectionLeft)}")
    }
    if (state.value.mode != "strict") {
        Row {
            TextButton(onClick = { togglePause(graph, player, state, actions, id) }) {
                Text(if (state.value.paused) "恢复考试" else "暂停考试")
            }
        }
    }
    Text("第 ${state.value.section + 1} / ${sections.size} 节 · ${section?.module?.title ?: ""}")
    // A paused exam keeps its timers and pause button but hides the prompt, passage and navigation
    // until resumed.
    if (state.value.paused) {
        Hint("已暂停，答案和草稿仍保留。恢复后继续。")
        return
    }
    if (prompt != null) {
        SelectionContainerText(prompt.text)
        val text = state.value.drafts[prompt.id] ?: ""
        // Counts regex runs of word characters, apostrophes and hyphens, e.g. "it's well-known"
        // counts 2.
        Text("${Regex("\\b[\\w'-]+\\b").findAll(text).count()} words")
        OutlinedTextField(
            text,
            { saveDraft(prompt, graph, state, actions, id, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("作答") },
            minLines = 10,
        )
    }
    if (passage != null) {
        if (passage.module == Module.listening) {
            Hint("严格模式只播放一次，不显示原文、解析、倍速、循环或跳转。")
            // True once playback of this passage has been started in this exam.
            val consumed = state.value.audioConsumed.contains(passage.id)
            // Enabled when a controller exists and, in strict mode, the audio was never started or
            // its saved position is short of the passage length.
            TextButton(
                onClick = { playPassage(graph, passage, actions, consumed, player, state, id) },
                enabled =
                    player != null &&
                        (state.value.mode != "strict" || !consumed ||
                            state.value.audioPosition < passage.durationMs),
            ) {
                Text(if (consumed) "恢复音频" else "开始本节音频")
            }
        }
        if (passage.module == Module.reading) {
            // Keyed on the passage id so each passage gets its own pane state and scroll
            // collector.
            key(passage.id) {
                ExamReadingPane(passage, state.value, events, actions) { persistExamState(actions, id, graph, state, it) }
            }
        } else {
            // Other modules list every question of the passage at once.
            for (question in passage.questions) {
                LookupText(question.stem, style = MaterialTheme.typography.titleMedium)
                QuestionAnswers(question, state.value.answers[question.id] ?: "") {
                    chooseOption(question, state, actions, id, graph, it)
                }
            }
        }
    }
    // Advancing is offered up to the last section; the last one ends by submitting.
    if (state.value.section < sections.lastIndex) {
        OutlinedButton(onClick = { finishSection(player, state, confirm, actions, id, graph) }) { Text("下一节") }
    }
    // Going back is only for non-strict exams; it pauses audio and clears the audio position, play
    // count and segment but keeps the question index.
    if (state.value.mode != "strict" && state.value.section > 0) {
        TextButton(
            onClick = {
                player?.pause()
                persistExamState(
                    actions,
                    id,
                    graph,
                    state,
                    state.value.copy(
                        section = state.value.section - 1,
                        audioPosition = 0L,
                        audioPlays = 0,
                        audioSegment = 0,
                    ),
                )
            }
        ) {
            Text("上一节")
        }
    }
    // Disabled only while a submission runs.
    Button(
        onClick = { submitExam(actions, state, submitting, sections, id, player, graph) },
        enabled = !submitting.value,
    ) {
        Text("提交试卷")
    }
}

private fun readingPane(pane: MutableState<String>): String {
    return pane.value
}

private fun setReadingPane(pane: MutableState<String>, value: String) {
    pane.value = value
}

private fun paragraphMenuOpen(paragraphMenu: MutableState<Boolean>): Boolean {
    return paragraphMenu.value
}

private fun setParagraphMenuOpen(paragraphMenu: MutableState<Boolean>, value: Boolean) {
    paragraphMenu.value = value
}

private fun readingFullScreen(fullScreen: MutableState<Boolean>): Boolean {
    return fullScreen.value
}

private fun setReadingFullScreen(fullScreen: MutableState<Boolean>, value: Boolean) {
    fullScreen.value = value
}

internal fun readingTextSize(textSize: MutableIntState): Int {
    return textSize.intValue
}

private fun setReadingTextSize(textSize: MutableIntState, value: Int) {
    textSize.intValue = value
}

internal fun readingUpdatedState(updatedState: State<ExamState>): ExamState {
    return updatedState.value
}

internal fun readingOnChange(onChange: State<(ExamState) -> Unit>): (ExamState) -> Unit {
    return onChange.value
}

// Scrollable list of the passage's paragraphs, keyed by paragraph id.
@Composable
internal fun ExamReadingArticle(
    article: LazyListState,
    passage: Passage,
    paragraphNotes: Map<String, StudyEvent>,
    textSize: MutableIntState,
    actions: UiActions,
) {
    // The item content is remembered on its inputs; text size is read inside each item, so a size
    // change recomposes the paragraphs without rebuilding the lambda, and paragraph ids keep item
    // identity stable.
    val content = remember(passage, paragraphNotes, textSize, actions) {
        { lazyColumnScope: LazyListScope ->
            lazyColumnScope.itemsIndexed(
                passage.paragraphs,
                key = { _, paragraph: Paragraph -> paragraph.id },
            ) { index, paragraph ->
                ExamReadingParagraph(
                    index = index,
                    paragraph = paragraph,
                    passage = passage,
                    paragraphNotes = paragraphNotes,
                    actions = actions,
                    textSize = readingTextSize(textSize),
                )
            }
        }
    }
    LazyColumn(
        state = article,
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}

// One paragraph of the article; its marks are saved as the paragraph's "note", as in practice.
@Composable
private fun ExamReadingParagraph(index: Int, paragraph: Paragraph, passage: Passage, paragraphNotes: Map<String, StudyEvent>, actions: UiActions, textSize: Int) {
    // The note key joins passage and paragraph ids with a colon; marks are rebuilt from the latest
    // note, and new marks go with the old note to readingNote and are recorded under the same key.
    val key = "${passage.id}:${paragraph.id}"
    val note = paragraphNotes[key]?.json()
    ReadingParagraph(paragraph.id, paragraph.text, readingMarks(note, paragraph.text), textSize, { marks ->
        actions.record("note", key, readingNote(note, paragraph.text, marks))
    })
}

// Event handlers used by the exam reading pane: question tab selection, choice selection,
// article jumps and previous/next navigation.

private fun onQuestionIndexChanged(
    changed: (ExamState) -> Unit,
    state: ExamState,
    paneTitle: MutableState<String>,
    index: Int,
) {
    changed(state.copy(questionIndex = index))
    paneTitle.value = "题目"
}

private fun onChoiceSelected(
    changed: (ExamState) -> Unit,
    state: ExamState,
    question: Question,
    key: String,
) {
    // The choice is applied through ExamState.choose and handed to changed, which the reading
    // pane's caller saves.
    changed(state.choose(question.id, key))
}

private fun onArticleSelected(
    scope: CoroutineScope,
    paragraphMenu: MutableState<Boolean>,
    paneTitle: MutableState<String>,
    articleList: LazyListState,
    index: Int,
) {
    paragraphMenu.value = false
    paneTitle.value = "文章"
    scope.launch { articleList.animateScrollToItem(index) }
}

private fun onPreviousQuestion(changed: (ExamState) -> Unit, state: ExamState) {
    changed(state.copy(questionIndex = state.questionIndex - 1))
}

private fun onNextQuestion(changed: (ExamState) -> Unit, state: ExamState) {
    changed(state.copy(questionIndex = state.questionIndex + 1))
}
