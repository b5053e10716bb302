/*
 * Compose UI tests for reading and listening practice, each against its own StandInServer that is
 * closed afterwards. Each UI step is followed by a wait for the matching StudyEvent in the
 * repository, so the asserts check what was recorded and not only what is drawn. The reading test
 * records an answer, a mistake-cause note, a question bookmark, a bookmark for a looked-up word
 * and an underline note, then checks that the underline shows again when the passage is reopened.
 * The listening test binds a ListeningService, starts playback from the screen, then drives the
 * service's player directly and checks that the subtitles follow its position.
 */
package cn.pribedor.study.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextDecoration
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.TestHost
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.login
import cn.pribedor.study.tab
import cn.pribedor.study.media.ListeningService
import cn.pribedor.study.stubs.StandInServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class PracticeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh server.
     */
    private val server = StandInServer()

    @Before fun setUp() = TestHost.setUp()
    @After fun tearDown() = server.close()

    /**
     * Polls all events for up to 10 s until one matches; repository.value must be set, so call it
     * only after login.
     */
    private fun waitForEvent(match: (StudyEvent) -> Boolean) {
        val repo = (rule.activity.application as StudyApplication).graph.repository.value!!
        rule.waitUntil(10_000) { runBlocking { repo.all() }.any(match) }
    }

    /**
     * Tab 1 lists the practice modules; a module row opens its list of titled items.
     */
    private fun open(module: String, title: String) {
        rule.tab(1)
        rule.onNodeWithText(module).performScrollTo().performClick()
        rule.onNodeWithText(title).performScrollTo().performClick()
    }

    /**
     * The passage is the node with editable-text semantics, which is what allows selection below,
     * and whose text contains "Many university".
     */
    private fun paragraph() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasText("Many university", substring = true))

    @Test
    fun readingPracticeRecordsAnswersCausesBookmarksMarksAndWords() {
        rule.login(address = server.address)
        open("阅读", "The Quiet Hour")
        // Option A is chosen on purpose, so a wrong answer is recorded with the letter A.
        rule.onNodeWithText("A. Librarians wanted to punish noisy students.").performScrollTo().performClick()
        rule.onNodeWithText("提交答案").performScrollTo().performClick()
        waitForEvent { it.kind == "answer" && it.entityId == "reading-001-q1" && it.json().run { !getBoolean("correct") && getString("selected") == "A" && getString("module") == "reading" && has("elapsed_ms") } }
        // The cause chips scroll sideways; bringing the row below them into view shows them.
        rule.onNodeWithText("收藏题目").performScrollTo()
        // Tapping a cause saves a note on the question that holds the cause text.
        rule.onNodeWithText("定位失误").performClick()
        waitForEvent { it.kind == "note" && it.entityId == "reading-001-q1" && it.json().getString("cause") == "定位失误" }
        rule.onNodeWithText("收藏题目").performScrollTo().performClick()
        waitForEvent { it.kind == "bookmark" && it.entityId == "reading-001-q1" && it.json().getBoolean("active") }

        // Characters 16..25 are "libraries"; the bookmark is expected under lookup:library, with
        // the whole sentence as its context.
        paragraph().performScrollTo().performTextInputSelection(TextRange(16, 25))
        rule.onNodeWithText("查词").performClick()
        rule.onNodeWithText("收藏生词").performScrollTo().performClick()
        waitForEvent { it.kind == "bookmark" && it.entityId == "lookup:library" && it.json().getString("context") == "Many university libraries now keep one quiet hour every evening." }

        // Characters 5..15 are "university"; underlining them saves a note keyed to the passage's
        // paragraph.
        paragraph().performTextInputSelection(TextRange(5, 15))
        rule.onNodeWithText("划线").performClick()
        waitForEvent { it.kind == "note" && it.entityId == "reading-001:p1" }
        // Leaving and opening the passage again shows the saved underline.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        open("阅读", "The Quiet Hour")
        // The reopened paragraph must carry an underline span from 5 to 15 exactly.
        paragraph().assert(SemanticsMatcher("underline 5..15") { node ->
            node.config[SemanticsProperties.EditableText].spanStyles.any { it.item.textDecoration == TextDecoration.Underline && it.start == 5 && it.end == 15 }
        })
        // A double tap on the paragraph's first word, placed by its own text layout, opens the word's card.
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the paragraph's layout; character 0's box lies
        // inside the first word, "Many".
        paragraph().performScrollTo().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        paragraph().performTouchInput { doubleClick(layouts[0].getBoundingBox(0).center) }
        // The word card shows the word with 暂无释义 in place of a definition.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("暂无释义").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Many").assertExists()
    }

    @Test
    fun listeningPracticePlaysThroughTheServiceAndSubtitlesFollowThePlayer() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val built = Robolectric.buildService(ListeningService::class.java).create()
        val component = ComponentName(app, ListeningService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, built.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        try {
            rule.login(address = server.address)
            open("听力", "Campus Bike Notice")
            rule.onNodeWithText("播放").performClick()
            // The service holds a single session once the screen's controller has connected.
            val player = built.get().sessions.single().player
            // The session hears its controller through the main looper. The clock moves on, so the
            // controller takes the pause and seek below as newer than its own play.
            rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); player.playWhenReady && player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("listening-001.wav") }
            // Pause and seek act on the session's player directly, bypassing the screen.
            player.pause()
            player.seekTo(1_500)
            // Each pass runs queued looper work and moves compose time 250 ms, until the subtitle
            // line expected at 1.5 s appears.
            rule.waitUntil(10_000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.mainClock.advanceTimeBy(250)
                rule.onAllNodes(hasText("Each bike must be returned within two hours.")).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // The service is destroyed even if a wait times out.
            built.destroy()
        }
    }
}
