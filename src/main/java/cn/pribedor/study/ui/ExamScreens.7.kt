package cn.pribedor.study.ui

import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Passage
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest
import kotlinx.coroutines.launch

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
    // Unlike the saveable values, this is lost on rotation.
    var showParagraphMenu by remember { mutableStateOf(false) }
    var fullScreenArticle by rememberSaveable(passage.id) { mutableStateOf(false) }
    var articleTextSize by rememberSaveable(passage.id) { mutableIntStateOf(18) }
    val noteEvents = events.latest("note")
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val article = rememberLazyListState(initialFirstVisibleItemIndex = state.scroll)
    val scope = rememberCoroutineScope()
    // The collector below lives as long as the passage does, so it reads state and changed through
    // these holders; values captured at first composition would write an old state back.
    val currentState = rememberUpdatedState(state)
    val currentChanged = rememberUpdatedState(changed)
    // snapshotFlow emits the current index on start, so each new passage first stores its restored
    // scroll position, then every later scroll.
    LaunchedEffect(passage.id) {
        snapshotFlow { article.firstVisibleItemIndex }
            .collect {
                currentChanged.value(currentState.value.copy(scroll = it))
            }
    }
    val articlePane = @Composable {
        ArticleContent(
            article = article,
            passage = passage,
            paragraphNotes = noteEvents,
            textSizeSp = articleTextSize,
            actions = actions,
        )
    }
    val questionPane = @Composable {
        // Locating a paragraph updates both the saved pane and the local one, closes the menu, and
        // scrolls in a coroutine because scrollToItem suspends.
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
    // Reserves room for the controls above, with a 220dp floor: 800dp portrait gives 540dp, and
    // 400dp landscape gives 200, raised to 220.
    val readingHeight = (screenHeightDp - if (landscape) 200 else 260).coerceAtLeast(220).dp
    Box(Modifier.fillMaxWidth().height(readingHeight)) {
        when {
            // In full screen the article is composed inside ReadingFullscreen, so it is left out
            // here to keep one LazyListState in a single list.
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
    if (fullScreenArticle) {
        ReadingFullscreen(
            title = passage.title,
            fontSize = articleTextSize,
            onFontSizeChange = { articleTextSize = it },
            onClose = {
                // 关闭全屏后回到文章页。
                fullScreenArticle = false
                pane = "文章"
            },
            content = articlePane,
        )
    }
}
