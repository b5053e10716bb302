package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Paragraph
import cn.pribedor.study.core.Passage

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

/**
 * Reading intValue during composition subscribes the calling scope to this state. The caller then
 * recomposes whenever the size changes.
 */
internal fun readingTextSize(textSize: MutableIntState): Int {
    return textSize.intValue
}

private fun setReadingTextSize(textSize: MutableIntState, value: Int) {
    textSize.intValue = value
}

/**
 * Returns whatever value the holder has at the time of the call. Read it when it is needed, not
 * once up front.
 */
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
    paragraphNotes: Map<*, *>,
    textSize: MutableIntState,
    actions: UiActions,
) {
    // Keyed on the textSize holder rather than its number, so changing the size keeps this lambda.
    // Each item reads the number itself, and only those items recompose. Paragraph ids must be
    // unique because LazyColumn rejects duplicate keys.
    val content = remember(passage, paragraphNotes, textSize, actions) {
        { lazyColumnScope: androidx.compose.foundation.lazy.LazyListScope ->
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
