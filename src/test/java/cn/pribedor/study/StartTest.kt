package cn.pribedor.study

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithCatalogAndShowsLogin() {
        val graph = (compose.activity.application as StudyApplication).graph
        compose.waitUntil(20_000) { graph.ready.value }
        compose.onNodeWithText("登录并开始学习").assertIsDisplayed()
        assertTrue(graph.catalog.words.isNotEmpty() && graph.catalog.passages.isNotEmpty())
    }
}
