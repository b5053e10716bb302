/*
 * Tests the workspace screens: today's overview, records, goals, the generated plan, focus
 * sessions, resources and theme. Each test logs in to its own StandInServer and seeds events with
 * repo.record. It then taps or fills fields by text and checks both the screen and the stored
 * events. Plan checks recompute the tasks with Planner.current over all events instead of reading
 * them from the screen.
 */
package cn.pribedor.study.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.TestHost
import cn.pribedor.study.core.Goal
import cn.pribedor.study.core.Planner
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.login
import cn.pribedor.study.tab
import cn.pribedor.study.stubs.StandInServer
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Each test logs in against a stand-in server of its own, so no events come from other tests. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class WorkspaceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StandInServer()
    private val graph get() = (rule.activity.application as StudyApplication).graph
    private val repo get() = graph.repository.value!!
    /**
     * Fixed when the instance is built. tasks() and studied() both use it.
     */
    private val today = LocalDate.now()

    @Before fun setUp() { TestHost.setUp(); rule.login(address = server.address) }
    @After fun tearDown() = server.close()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun events() = runBlocking { repo.all() }
    private fun waitFor(match: (StudyEvent) -> Boolean) = rule.waitUntil(10_000) { events().any(match) }
    /**
     * Unlike shown, this needs exactly one node whose whole text equals text. It does not wait for
     * the node to appear.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds the editable node labelled label and replaces its whole content with value.
     */
    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Keeps only tasks whose date equals today's ISO string.
     */
    private fun tasks() = Planner.current(events()).filter { it.date == today.toString() }
    /**
     * Records through the repository, which sets the time itself, unlike a backdated event.
     */
    private fun record(kind: String, id: String, payload: JSONObject) = runBlocking { repo.record(kind, id, payload) }
    /**
     * Logs a reading session that starts one minute after local midnight today. For 25 minutes it
     * ends at 60_000 + 25 × 60_000 = 1_560_000 ms past midnight, a span of 1500 s. The Long
     * multiplier keeps the arithmetic out of Int range.
     */
    private fun studied(minutes: Int) = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli().let {
        record("session", "s1", JSONObject().put("start", it + 60_000).put("end", it + 60_000 + minutes * 60_000L).put("module", "reading"))
    }

    @Test fun overviewCountsTodayShowsPartnerAndOpensRecords() {
        studied(25)
        record("answer", "reading-001-q1", JSONObject().put("module", "reading").put("correct", true))
        // One correct answer gives a 100% accuracy line.
        rule.waitUntil(10_000) { shown("已提交客观题正确率 100%") && shown("周同学 · 连续 0 天") }
        rule.onAllNodesWithText("25 分钟")[0].performClick()
        // The 25-minute session appears in the records as 1500 seconds of reading.
        rule.waitUntil(5_000) { shown("学习记录") && shown("阅读 1500 秒") }
    }

    @Test fun recordsFilterByKind() {
        studied(10)
        record("answer", "reading-001-q2", JSONObject().put("module", "reading").put("correct", false))
        tap("今日任务")
        rule.waitUntil(5_000) { shown("阅读 600 秒") && shown("reading-001-q2 · 错误") }
        tap("作答")
        // The answer filter hides the session row and keeps the wrong answer.
        rule.waitUntil(5_000) { !shown("阅读 600 秒") && shown("reading-001-q2 · 错误") }
    }

    @Test fun goalIsRecordedAndShownInProfile() {
        rule.tab(3)
        tap("备考目标与每日强度")
        field("目标分数", "600")
        field("考试日期 YYYY-MM-DD", today.plusDays(30).toString())
        field("每天可学习分钟", "90")
        tap("保存目标")
        // The stored goal must parse back to score 600, the date 30 days ahead, and 90 minutes a
        // day.
        waitFor { it.kind == "goal" && Goal.from(it.json()) == Goal(600, today.plusDays(30).toString(), 90) }
        rule.waitUntil(5_000) { shown("参考目标 600 分 · 每天 90 分钟") }
    }

    @Test fun withoutGoalNoPlanAndAPastExamDateIsRefused() {
        // Waits until the repository has hydrated, so that the empty task list reflects loaded
        // data.
        rule.waitUntil(10_000) { repo.hydrated.value }
        rule.tab(1)
        rule.waitForIdle()
        assertTrue(tasks().isEmpty())
        tap("先设定每日目标")
        field("考试日期 YYYY-MM-DD", today.minusDays(1).toString())
        tap("保存目标")
        rule.waitUntil(5_000) { shown("考试日期不能早于今天") }
        // A refused date must leave neither a goal event nor a plan event.
        assertFalse(events().any { it.kind == "goal" || it.kind == "plan" })
    }

    /** 320dp wide: a text field in a dialog never gets idle on wider Robolectric screens. */
    @Config(qualifiers = "w320dp-h780dp-xhdpi")
    @Test fun planIsGeneratedAndTasksAreDoneSkippedResizedAndExtended() {
        // A 60-minute daily goal gives three tasks for today.
        record("goal", "personal", Goal(dailyMinutes = 60).json())
        rule.tab(1)
        rule.waitUntil(10_000) { tasks().size == 3 && shown("学习新词") }
        val vocabulary = tasks().indexOfFirst { it.module == "vocabulary" }
        // Uses the task's index in tasks() as its position among the toggles, which relies on the
        // screen listing tasks in the same order.
        rule.onAllNodes(isToggleable())[vocabulary].performClick()
        waitFor { it.kind == "plan" && it.entityId == "$today:vocabulary" && it.json().getString("status") == "done" }
        // Once the vocabulary task is done, skip buttons remain only on the two open tasks.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("跳过").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("跳过")[0].performClick()
        rule.waitUntil(5_000) { tasks().count { it.status == "skipped" } == 1 }
        rule.onAllNodesWithText("调整")[vocabulary].performClick()
        field("数量", "40")
        rule.onNodeWithText("更新").performClick()
        // Resizing to 40 gives weight 36 and keeps the task's done status.
        rule.waitUntil(5_000) { tasks().first { it.module == "vocabulary" }.let { it.amount == 40 && it.weight == 36 && it.status == "done" } }
        tap("＋ 追加自主练习")
        rule.onNodeWithText("追加").performClick()
        rule.waitUntil(5_000) { tasks().size == 4 }
        // The added task carries ":extra:" in its id, with amount 1 and weight 10.
        assertEquals(1, tasks().count { ":extra:" in it.id && it.amount == 1 && it.weight == 10 })
    }

    @Test fun focusStartsPausesResumesAndFinishes() {
        tap("进入独立专注")
        tap("开始新的专注")
        rule.waitUntil(5_000) { graph.focusActive.value && shown("专注进行中") }
        tap("暂停")
        tap("继续专注")
        tap("结束并记录")
        // Pausing and resuming splits the session into two windows in the focus summary note.
        waitFor { it.kind == "note" && it.json().run { getString("type") == "focus_summary" && getJSONArray("windows").length() == 2 } }
        rule.waitUntil(5_000) { !graph.focusActive.value && shown("本次已结束") && !shown("尚无结束的专注记录") }
    }

    @Test fun resourcesCountBundledWordsAndLicencesOpen() {
        rule.tab(3)
        tap("资料与空间")
        // Also checks that the catalog is not empty, so the text cannot pass as a count of 0
        // words.
        rule.waitUntil(5_000) { shown("内置词库 ${graph.catalog.words.size} 词") && graph.catalog.words.isNotEmpty() }
        tap("来源与许可证")
        rule.waitUntil(5_000) { shown("bundled-data.txt") }
        tap("bundled-data.txt")
        rule.waitUntil(5_000) { shown("内置学习数据") }
    }

    @Test fun profileSwitchesTheme() {
        rule.tab(3)
        tap("深色")
        // Choosing "深色" stores the theme value "dark".
        rule.waitUntil(5_000) { graph.theme.value == "dark" }
        rule.onNodeWithText("深色").assertIsSelected()
    }
}
