package cn.pribedor.study

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class LoginScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() = TestHost.setUp()

    @Test fun shortPasswordKeepsLoginOffAndWrongPasswordShowsServerMessage() {
        val graph = (rule.activity.application as StudyApplication).graph
        rule.waitUntil(20_000) { graph.ready.value }
        rule.onNodeWithText("服务地址设置").performClick()
        rule.onNode(hasSetTextAction() and hasText("服务地址")).performTextReplacement(TestHost.address)
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement(TestHost.USER)
        val password = rule.onNode(hasSetTextAction() and hasText("密码"))
        password.performTextReplacement("short12")
        rule.onNodeWithText("登录并开始学习").assertIsNotEnabled()
        password.performTextReplacement("wrong-password")
        rule.onNodeWithText("登录并开始学习").assertIsEnabled().performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("用户名或密码错误").fetchSemanticsNodes().isNotEmpty() }
    }
}
