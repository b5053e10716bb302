/*
 * Tests the reminder and update jobs started from the profile tab, with WorkManager's test driver
 * deciding when queued work may run. The reminder test saves rules through the form and waits
 * until they are stored in repository meta. It then marks each generation of the per-user unique
 * work as due until a daily reminder is recorded as sent, and checks the notification and the
 * activity it opens. The update test checks for a new version and meets the download work's
 * constraints. It then verifies the downloaded package through TestHost and expects an install
 * intent that reads the package through the app's file provider.
 */
package cn.pribedor.study.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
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
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.TestHost
import cn.pribedor.study.login
import cn.pribedor.study.tab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 18 and 19 from the profile tab, with WorkManager's test driver running the workers. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class ReminderUpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as StudyApplication
    /**
     * Asserted non-null, so the app must have WorkManager set up through the test helper.
     */
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(app)!!

    @Before fun setUp() = TestHost.setUp()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads a stored meta string by key straight from the dao.
     */
    private fun meta(key: String) = runBlocking { app.graph.repository.value!!.dao.meta(key) }

    /**
     * Logs in, opens tab 3 and taps the named settings row.
     */
    private fun open(row: String) {
        rule.login()
        rule.tab(3)
        rule.onNodeWithText(row).performScrollTo().performClick()
    }

    /** Daily and due-word reminders at 00:00, no quiet hours: no word is due, so only the daily one posts. */
    @Test fun reminderWorkerPostsByTheSavedRules() {
        open("通知与免打扰")
        val times = rule.onAllNodes(hasSetTextAction() and hasText("时间 HH:mm"))
        // Indices 0 and 2 pair each toggle with the time field at the same position among the
        // fields labelled 时间 HH:mm.
        listOf(0, 2).forEach {
            rule.onAllNodes(isToggleable())[it].performScrollTo().performClick()
            times[it].performScrollTo().performTextReplacement("00:00")
        }
        // Quiet hours that start and end at 00:00 are the "no quiet hours" case named above.
        listOf("免打扰开始 HH:mm", "免打扰结束 HH:mm").forEach { rule.onNode(hasSetTextAction() and hasText(it)).performScrollTo().performTextReplacement("00:00") }
        // The stored reminders object must reach six keys before the work is driven.
        rule.waitUntil(5_000) { meta("reminders")?.let { JSONObject(it).length() } == 6 }
        // The last save reschedules after its rules are stored, so each new generation of the work
        // is made due again.
        var due = -1
        // due holds the last generation made due, so setPeriodDelayMet runs once per new
        // generation and not on every poll.
        rule.waitUntil(10_000) {
            // The unique work name includes the signed-in user's id.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reminders:${app.graph.repository.value!!.api.session.userId}").get().single()
            if (work.generation != due) { due = work.generation; driver.setPeriodDelayMet(work.id) }
            meta("reminders_sent")?.contains("daily") == true
        }
        // Exactly one notification is posted, because no word is due.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("每日学习提醒", posted.extras.getString(Notification.EXTRA_TITLE))
        val opens = shadowOf(posted.contentIntent).savedIntent
        // The notification opens MainActivity with destination "daily".
        assertEquals(MainActivity::class.java.name to "daily", opens.component!!.className to opens.getStringExtra("destination"))
    }

    @Test fun updateIsCheckedDownloadedVerifiedAndHandedToTheInstaller() {
        open("版本更新")
        rule.onNodeWithText("检查新版本").performClick()
        rule.waitUntil(10_000) { shown("下载并校验更新包") }
        rule.onNodeWithText("下载并校验更新包").performScrollTo().performClick()
        // The expected version code is taken from the TestHost server's own library.
        val code = TestHost.server.library.latest().getInt("version_code")
        // The download is unique work named by version code; meeting its constraints lets it run.
        driver.setAllConstraintsMet(WorkManager.getInstance(app).getWorkInfosForUniqueWork("download:apk:$code").get().single().id)
        rule.waitUntil(20_000) { shown("验证签名并安装") }
        // The host can't verify signatures on this JDK: TestHost checks the package's v2 signature itself.
        TestHost.checkArchive(File(app.filesDir, "updates/$code.apk"))
        val packages = app.packageManager
        // The shadow package manager reports that installs may be requested before the install
        // button is tapped.
        shadowOf(packages).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("验证签名并安装").performScrollTo().performClick()
        // Waits until the screen starts an activity, which is then checked as the install request.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The package URI must come from the app's own file provider authority.
        assertEquals("cn.pribedor.study.files", install.data!!.authority)
    }
}
