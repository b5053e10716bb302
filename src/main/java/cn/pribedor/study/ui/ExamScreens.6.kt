package cn.pribedor.study.ui

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.Prompt
import cn.pribedor.study.core.Question

private fun openDraft(navigate: (String) -> Unit, prompt: Prompt) = navigate("draft/${prompt.id}")
private fun togglePause(graph: StudyGraph, player: MediaController?, state: MutableState<ExamState>, actions: UiActions, id: String) {
    // Only pausing stops the player, and resuming does not restart it. Both clocks and
    // clockIdentity are passed through.
    if (state.value.paused) persistExamState(actions, id, graph, state, state.value.resume(System.currentTimeMillis(), graph.clockIdentity, SystemClock.elapsedRealtime())) else { player?.pause(); persistExamState(actions, id, graph, state, state.value.pause(System.currentTimeMillis(), graph.clockIdentity, SystemClock.elapsedRealtime())) }
}
private fun saveDraft(prompt: Prompt, graph: StudyGraph, state: MutableState<ExamState>, actions: UiActions, id: String, value: String) {
    // Drafts longer than 20000 characters are ignored.
    if (value.length <= 20000) { persistExamState(actions, id, graph, state, state.value.copy(drafts = state.value.drafts + (prompt.id to value))); graph.interaction() }
}
private fun playPassage(graph: StudyGraph, passage: Passage, actions: UiActions, played: Boolean, player: MediaController?, state: MutableState<ExamState>, id: String) {
    val uri = graph.catalog.audioUri(passage.audio) ?: run { actions.notify("本节音频尚未下载"); return }
    // In strict mode, already played audio may only be resumed from an unfinished position.
    if (state.value.mode == "strict" && played && state.value.audioPosition !in 1 until passage.durationMs) return
    // Rebuild the media item only when another passage is loaded, so tapping the same passage
    // continues from the player's own position.
    if ((player?.currentMediaItem?.mediaId) != passage.id) {
        // The strict flag travels in the metadata extras, and playback starts at the saved
        // audioPosition.
        player?.setMediaItem(MediaItem.Builder().setUri(uri).setMediaId(passage.id).setMediaMetadata(MediaMetadata.Builder().setTitle(passage.title).setExtras(Bundle().apply { putBoolean("strict", state.value.mode == "strict") }).build()).build(), state.value.audioPosition)
        player?.prepare()
    }
    player?.play()
    // The passage is recorded as consumed as soon as play is requested.
    persistExamState(actions, id, graph, state, state.value.copy(audioConsumed = state.value.audioConsumed + passage.id))
}
private fun chooseOption(question: Question, state: MutableState<ExamState>, actions: UiActions, id: String, graph: StudyGraph, key: String) =
    persistExamState(actions, id, graph, state, state.value.choose(question.id, key))
private fun finishSection(player: MediaController?, state: MutableState<ExamState>, confirm: MutableState<Boolean>, actions: UiActions, id: String, graph: StudyGraph) {
    // Strict mode only opens the confirmation, while other modes advance at once and reset
    // positions.
    if (state.value.mode == "strict") {
        confirm.value = true
    } else {
        player?.pause(); persistExamState(actions, id, graph, state, state.value.copy(section = state.value.section + 1, audioPosition = 0, passageIndex = 0, questionIndex = 0))
    }
}
@Composable private fun EndSectionButton(player: MediaController?, graph: StudyGraph, state: MutableState<ExamState>, actions: UiActions, id: String, confirm: MutableState<Boolean>) {
    val onClick = remember(player, graph, state, actions, id) { {
        endStrictAudio(player)
        // This also stamps audioAt and playbackStartedElapsed, which the non-strict advance leaves
        // unchanged.
        persistExamState(actions, id, graph, state, state.value.copy(section = state.value.section + 1, audioPosition = 0, passageIndex = 0, questionIndex = 0, audioAt = System.currentTimeMillis(), playbackStartedElapsed = SystemClock.elapsedRealtime()))
        confirm.value = false
    } }
    TextButton(onClick) { Text("结束") }
}
@Composable private fun CancelButton(confirm: MutableState<Boolean>) {
    val onClick = remember { { confirm.value = false } }
    TextButton(onClick) { Text("取消") }
}
@Composable private fun SelectionContainerText(text: String) { SelectionContainer { Text(text) } }
