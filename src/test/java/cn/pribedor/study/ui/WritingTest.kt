/*
 * Tests writing drafts end to end: it opens the first writing prompt, submits text, and waits for
 * either a report or the retry button. It then checks the text left on screen and the request ids
 * kept in the latest draft event and in the "ai_reviews" meta cache. Tests here call rule.login()
 * with no address, so they share the default server instead of making one per test.
 */
package cn.pribedor.study.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.latest
import cn.pribedor.study.data.objects
import cn.pribedor.study.login
import cn.pribedor.study.tab
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Job 13 through the workspace, the draft screen and the stand-in server's grader. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class WritingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val graph get() = (rule.activity.application as StudyApplication).graph
    /**
     * Throws if the catalog has no writing prompt.
     */
    private val prompt get() = graph.catalog.prompts.first { it.module == Module.writing }

    @Before fun setUp() = TestHost.setUp()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun openDraft() {
        rule.onNodeWithText("写作").performClick()
        rule.onNodeWithText(prompt.title).performScrollTo().performClick()
    }

    private fun submit(text: String, wait: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        // After a failure, the submit button reads "重试本次批改", so either label is accepted.
        rule.onNode(hasText("提交 DeepSeek 批改") or hasText("重试本次批改")).performScrollTo().performClick()
        rule.waitUntil(10_000) { shown(wait) }
    }

    /** The draft's request id and the request ids of the cached reviews. */
    private fun stored() = runBlocking {
        val repo = graph.repository.value!!
        repo.all().latest("draft").getValue(prompt.id).json().getString("request_id") to
            JSONObject(repo.dao.meta("ai_reviews")!!).getJSONArray("reviews").objects().map { it.getString("request_id") }
    }

    @Test fun draftIsReviewedAndKeptInHistory() {
        rule.login()
        rule.tab(1)
        openDraft()
        submit("I think reading every day is important. However, it takes time.", "练习参考估分")
        // The submitted text holds 11 words: 7 in the first sentence and 4 in the second.
        rule.onNodeWithText("11 words").assertExists()
        back()
        rule.onNodeWithText("写作").performClick()
        rule.onNodeWithText("历史批改报告").performScrollTo().performClick()
        rule.onAllNodesWithText("写作 · complete")[0].performClick()
        assertTrue(shown("I think reading every day is important.") && shown("练习参考估分"))
    }

    @Test fun requestIdFollowsTheTextAndAFailureStaysWithTheDraft() {
        rule.login()
        rule.tab(1)
        openDraft()
        // Chinese-only text produces no report, so the retry button is what appears.
        submit("我认为每天阅读很重要。", "重试本次批改")
        rule.onNodeWithText("未识别到英文内容", substring = true).assertExists()
        val (failed, _) = stored()
        back()
        openDraft()
        rule.onNodeWithText("未识别到英文内容", substring = true).assertExists()
        submit("我认为每天阅读很重要。", "重试本次批改")
        // Resubmitting the same text keeps the failed request id on the draft and leaves only one
        // cache entry with that id.
        assertEquals(failed to 1, stored().let { (draft, reviews) -> draft to reviews.count { it == failed } })
        submit("Reading every day matters.", "练习参考估分")
        val (fresh, reviews) = stored()
        assertNotEquals(failed, fresh)
        // New text gets a new request id, and the cache keeps both reviews.
        assertTrue(reviews.containsAll(listOf(failed, fresh)))
    }
}
