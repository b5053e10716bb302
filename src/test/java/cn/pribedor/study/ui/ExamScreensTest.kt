/*
 * Compose UI tests for the mock-exam screens, run on MainActivity under Robolectric on a fixed
 * 360×780 dp screen. Each test logs in, opens the exam list from the second tab and acts through
 * visible text. It then checks what was recorded: exam snapshots are the newest "exam" events
 * rebuilt with ExamState.from, and answers and drafts are matched to an exam by its id. A
 * ListeningService is built per test, registered for binding in setUp and destroyed in tearDown.
 * The tests cover a free exam submitted end to end, a strict exam resumed from a snapshot saved
 * under another clock identity, and a free exam paused and resumed.
 */
package cn.pribedor.study.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.TestHost
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.latest
import cn.pribedor.study.login
import cn.pribedor.study.tab
import cn.pribedor.study.media.ListeningService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ExamScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Reaches the graph through the launched activity, so it is only usable while the rule's
     * activity is running.
     */
    private val graph get() = (rule.activity.application as StudyApplication).graph
    /**
     * Reloads every event on each access; repository.value must already be set, which holds after
     * login.
     */
    private val events get() = runBlocking { graph.repository.value!!.all() }

    /**
     * Lazy, so the same instance is built in setUp and destroyed in tearDown.
     */
    private val service by lazy { Robolectric.buildService(ListeningService::class.java).create() }

    @Before fun setUp() {
        TestHost.setUp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, ListeningService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
    }

    @After fun tearDown() {
        service.destroy()
    }

    /** The newest exam snapshot (of [id], or of the newest started exam). */
    private fun exam(id: String? = null) = events.latest("exam").values.filter { id == null || it.entityId == id }
        .map { ExamState.from(it.entityId, it.json()) }.maxBy { it.startedAt }

    /**
     * Waits up to 10 s for at least one node with the text; substring lets a timer be matched by
     * its fixed minute prefix.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        shown(text)
        // The bundled paper comes first; the stand-in server's library adds another.
        rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    /**
     * Tab index 1 holds the exam entry, and the list is ready once its history heading shows.
     */
    private fun openExams() {
        rule.tab(1)
        tap("模拟考试")
        shown("进行中与历史")
    }

    @Test fun freeExamIsAnsweredSubmittedAndReported() {
        rule.login()
        openExams()
        tap("自由模拟")
        tap("开始自由模拟")
        shown("作答")
        rule.onNodeWithText("作答").performTextInput("Quiet hours help.")
        // Two section advances reach the reading section, where an option is then tapped.
        tap("下一节")
        tap("下一节")
        tap("B. Students asked for a calm time for long reading.")
        tap("提交试卷")
        shown("考试报告")
        val exam = exam()
        assertTrue(exam.submitted)
        assertEquals("free", exam.mode)
        val answers = events.filter { it.kind == "answer" && it.json().optString("attempt_id") == exam.id }
        // Answers belong to this exam through attempt_id; four are expected, and the tapped
        // reading option must be marked correct.
        assertEquals(4, answers.size)
        assertTrue(answers.single { it.entityId == "reading-001-q1" }.json().getBoolean("correct"))
        val drafts = events.filter { it.kind == "draft" && it.json().optString("exam_id") == exam.id }
        // Drafts belong to the exam through exam_id: one each for writing and translation, and the
        // writing draft keeps the typed text.
        assertEquals(setOf("writing-001", "translation-001"), drafts.map { it.entityId }.toSet())
        assertEquals("Quiet hours help.", drafts.single { it.entityId == "writing-001" }.json().getString("text"))
    }

    @Test fun strictExamUnderAnotherClockAdvancesExpiredSectionsAndCapsTheTotal() {
        rule.login()
        val now = System.currentTimeMillis()
        // Writing (1800 s) and listening (600 s) ran out 100 s ago; the overall clock shows an hour.
        val saved = ExamState("strict-1", "paper-001", "strict", now - 2_500_000, now + 3_600_000, remainingMs = 3_600_000, clockIdentity = "other", deadlineElapsed = 1, totalMs = 6_100_000)
        // Storing the snapshot as an "exam" event makes it resumable from the list; its
        // clockIdentity "other" is not the graph's own.
        runBlocking { graph.repository.value!!.record("exam", saved.id, saved.json()) }
        openExams()
        tap("严格 · 继续考试")
        // 2,500 s have passed since the start, which is 100 s more than writing plus listening
        // (2,400 s), so the exam resumes at reading.
        shown("第 3 / 4 节 · 阅读")
        // Reading has 800 s left, translation 1800 s after it: the total shows 2600 s, not 3600 s.
        shown("本节剩余 13:", substring = true)
        // 800 s reads as 13:20 and 2,600 s as 43:20, hence the minute prefixes matched here.
        shown("剩余 43:", substring = true)
        val exam = exam(saved.id)
        // Section is zero-based, so 2 is reading; the snapshot now carries the graph's clock
        // identity.
        assertEquals(2, exam.section)
        assertEquals(graph.clockIdentity, exam.clockIdentity)
        val left = exam.remaining(System.currentTimeMillis(), graph.clockIdentity, SystemClock.elapsedRealtime())
        // Measured with the graph's clocks, the remaining time stays close to the saved 3,600,000
        // ms, allowing 100 s for the test to run.
        assertTrue(left in 3_500_000..3_600_000)
    }

    @Test fun freeExamPausesWithFrozenTimeAndResumes() {
        rule.login()
        openExams()
        tap("自由模拟")
        tap("开始自由模拟")
        tap("暂停考试")
        shown("恢复考试")
        // While paused, the answer field is gone from the screen.
        assertTrue(rule.onAllNodesWithText("作答").fetchSemanticsNodes().isEmpty())
        val paused = exam()
        assertTrue(paused.paused)
        // Ten minutes later on both the wall and elapsed clocks, a paused exam still reports
        // exactly its stored remainingMs.
        assertEquals(paused.remainingMs, paused.remaining(System.currentTimeMillis() + 600_000, graph.clockIdentity, SystemClock.elapsedRealtime() + 600_000))
        tap("恢复考试")
        shown("作答")
        val resumed = exam()
        // After resuming, no more than 10 s of running time may have been taken off the paused
        // value.
        assertTrue(!resumed.paused && resumed.remaining(System.currentTimeMillis()) > paused.remainingMs - 10_000)
    }
}
