package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.questionTypeTitle
import kotlinx.coroutines.launch

// Question side of the reading section: header, answered-question strip, answers,
// a menu to jump to a paragraph of the article, and previous/next navigation.
@Composable
private fun ExamReadingPane(
    passage: Passage,
    state: ExamState,
    changed: (ExamState) -> Unit,
) {
    // Pane 0 goes with scrolling the article to a paragraph; picking a question from the strip
    // sets it to 1.
    var pane by remember { mutableStateOf(0) }
    var paragraphMenu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val article = rememberLazyListState()

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clamp the index so a stale value still picks a question. With 3 questions, 5 becomes 2.
        // On an empty list lastIndex is -1, so coerceAtLeast(0) keeps the range 0..0 valid
        // (coerceIn throws when min > max), and getOrNull then yields null.
        val question = passage.questions.getOrNull(
            state.questionIndex.coerceIn(
                0,
                passage.questions.lastIndex.coerceAtLeast(0),
            ),
        )
        // With no questions, nothing is drawn in this column.
        if (question != null) {
            TrainingHeader(
                sectionTitle = "阅读作答",
                progressIndex = state.questionIndex + 1,
                progressTotal = passage.questions.size,
                contextLabel = questionTypeTitle(question.type),
            )
            // A question counts as answered when its id has a non-null entry in answers.
            QuestionStrip(
                count = passage.questions.size,
                selectedIndex = state.questionIndex,
                answeredIndices = passage.questions.indices
                    .filter { state.answers[passage.questions[it].id] != null }
                    .toSet(),
                onSelect = { idx ->
                    changed(state.copy(questionIndex = idx))
                    pane = 1
                },
            )
            LookupText(question.stem, style = MaterialTheme.typography.titleMedium)
            // An unanswered question passes "" as its selection. Choosing again replaces that
            // question's entry in the map.
            QuestionAnswers(
                question = question,
                selected = state.answers[question.id] ?: "",
                onSelected = { key -> changed(state.copy(answers = state.answers + (question.id to key))) },
            )
            Box {
                TextButton(onClick = { paragraphMenu = true }) { Text("选择段落") }
                DropdownMenu(
                    expanded = paragraphMenu,
                    onDismissRequest = { paragraphMenu = false },
                ) {
                    // The menu index i is the scroll target, so the article list must hold one
                    // item per paragraph, in the same order.
                    passage.paragraphs.forEachIndexed { i, p ->
                        DropdownMenuItem(
                            text = { Text("段落 ${p.id}") },
                            onClick = {
                                // Close the menu, show the article and scroll it to the chosen paragraph
                                paragraphMenu = false
                                pane = 0
                                scope.launch { article.animateScrollToItem(i) }
                            },
                        )
                    }
                }
            }
            // The enabled bounds keep the index within 0..lastIndex when stepping.
            Row {
                TextButton(
                    onClick = { changed(state.copy(questionIndex = state.questionIndex - 1)) },
                    enabled = state.questionIndex > 0,
                ) { Text("上一题") }
                TextButton(
                    onClick = { changed(state.copy(questionIndex = state.questionIndex + 1)) },
                    enabled = state.questionIndex < passage.questions.lastIndex,
                ) { Text("下一题") }
            }
        }
    }
}
