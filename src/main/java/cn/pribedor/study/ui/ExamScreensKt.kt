package cn.pribedor.study.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.media3.session.MediaController
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ExamPaper
import cn.pribedor.study.core.ExamSection
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.Prompt
import kotlin.math.min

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
    events: List<MemoryEvent>,
    navigate: (Prompt) -> Unit,
    now: MutableLongState,
    confirm: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
) {
    Title(
        paper.title,
        (if (state.value.mode == "strict") "严格模拟，分节限时，隐藏答案" else "自由/专项练习，可暂停恢复") +
            " · 自动保存答题快照",
    )
    if (state.value.submitted) {
        Section("考试报告")
        for (item in sections) {
            // A section's resource is looked up among passages first, then prompts. If neither
            // matches, the section adds nothing to the report.
            val itemPassage = graph.catalog.passages.firstOrNull { it.id == item.resourceId }
            if (itemPassage != null) {
                // An unanswered question has no entry, so it never matches and counts as wrong.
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
                graph.catalog.prompts.firstOrNull { it.id == item.resourceId }?.let { itemPrompt ->
                    Text("${itemPrompt.module.title}：${state.value.drafts[itemPrompt.id]?.length ?: 0} 字符")
                    SelectionContainerText(state.value.drafts[itemPrompt.id] ?: "")
                    TextButton(onClick = { openPromptGrading(navigate, itemPrompt) }) { Text("调用批改") }
                }
            }
        }
        Hint(
            "报告是客观题原始正确率，不折算为官方常模710分。写作/翻译仅在主动调用批改后提供非官方练习估分；严格与自由记录分开保存。"
        )
        return
    }
    // With no current section the budget is 0 seconds.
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
            // For example, with 120 s left in this section and 600 s and 900 s sections ahead, the
            // cap is 120000 + 1500000 = 1620000 ms, even if the overall clock shows more.
            min(
                remaining(graph, state, now.longValue),
                currentSectionLeft + sections.drop(state.value.section + 1).sumOf { it.seconds } * 1000L,
            )
        } else {
            remaining(graph, state, now.longValue)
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
    if (state.value.paused) {
        Hint("已暂停，答案和草稿仍保留。恢复后继续。")
        // While paused, the prompt, the passage, the navigation and the submit button are all
        // hidden.
        return
    }
    if (prompt != null) {
        SelectionContainerText(prompt.text)
        val text = state.value.drafts[prompt.id] ?: ""
        // Tokens may contain apostrophes and hyphens, so "don't stop-gap" counts as 2 words.
        Text("${Regex("\\b[\\w'-]+\\b").findAll(text).count()} words")
        OutlinedTextField(
            text,
            { updateDraft(prompt, graph, state, actions, id, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("作答") },
            minLines = 10,
        )
    }
    if (passage != null) {
        if (passage.module == cn.pribedor.study.core.Module.listening) {
            Hint("严格模式只播放一次，不显示原文、解析、倍速、循环或跳转。")
            val consumed = state.value.audioConsumed.contains(passage.id)
            // In strict mode the button stays enabled after the audio is consumed only while the
            // saved position is short of the passage length, so playback can resume but never
            // restart. Outside strict mode it only needs a player.
            TextButton(
                onClick = { playSectionAudio(graph, passage, actions, consumed, player, state, id) },
                enabled =
                    player != null &&
                        (state.value.mode != "strict" || !consumed ||
                            state.value.audioPosition < passage.durationMs),
            ) {
                Text(if (consumed) "恢复音频" else "开始本节音频")
            }
        }
        if (passage.module == cn.pribedor.study.core.Module.reading) {
            // Keying on the passage id drops the pane's remembered state when the section moves to
            // another passage.
            key(passage.id) {
                ExamReadingPane(passage, state.value, events, actions) { persist(actions, id, graph, state, it) }
            }
        } else {
            for (question in passage.questions) {
                LookupText(question.stem, style = MaterialTheme.typography.titleMedium)
                QuestionAnswers(question, state.value.answers[question.id] ?: "") {
                    selectAnswer(question, state, actions, id, graph, it)
                }
            }
        }
    }
    if (state.value.section < sections.lastIndex) {
        OutlinedButton(onClick = { advanceSection(player, state, confirm, actions, id, graph) }) { Text("下一节") }
    }
    if (state.value.mode != "strict" && state.value.section > 0) {
        // Going back pauses the player and clears the audio position, play count and segment, so
        // the earlier section's audio starts fresh.
        TextButton(
            onClick = {
                player?.pause()
                persist(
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
    // The button is disabled while a submission is running, so a second tap cannot submit twice.
    Button(
        onClick = { submit(actions, state, submitting, sections, id, player, graph) },
        enabled = !submitting.value,
    ) {
        Text("提交试卷")
    }
}
