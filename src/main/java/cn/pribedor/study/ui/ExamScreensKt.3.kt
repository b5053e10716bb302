package cn.pribedor.study.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Question
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Event handlers used by the exam reading pane: question tab selection, choice selection,
// article jumps and previous/next navigation.

private fun onQuestionIndexChanged(
    changed: (ExamState) -> Unit,
    state: ExamState,
    paneTitle: MutableState<String>,
    index: Int,
) {
    // The state is passed on as a copy, not mutated in place.
    changed(state.copy(questionIndex = index))
    paneTitle.value = "题目"
}

private fun onChoiceSelected(
    changed: (ExamState) -> Unit,
    state: ExamState,
    question: Question,
    key: String,
) {
    changed(state.choose(question.id, key))
}

private fun onArticleSelected(
    scope: CoroutineScope,
    paragraphMenu: MutableState<Boolean>,
    paneTitle: MutableState<String>,
    articleList: LazyListState,
    index: Int,
) {
    // The menu closes and the pane switches to the article before scrolling.
    paragraphMenu.value = false
    paneTitle.value = "文章"
    // animateScrollToItem suspends, so it runs in a launched coroutine and the handler returns
    // before the scroll ends.
    scope.launch { articleList.animateScrollToItem(index) }
}

private fun onPreviousQuestion(changed: (ExamState) -> Unit, state: ExamState) {
    changed(state.copy(questionIndex = state.questionIndex - 1))
}

private fun onNextQuestion(changed: (ExamState) -> Unit, state: ExamState) {
    changed(state.copy(questionIndex = state.questionIndex + 1))
}
