/*
 * Tests the past-paper library: refreshing the list, opening a paper with its audio, saving it for
 * offline use and removing it, rejecting files whose size or hash does not match their entry, and
 * keeping saved papers separate per account. The UI test runs against a StandInServer of its own
 * and a ListeningService bound through the shadow application. The other two tests log in again
 * against TestHost and call graph.library and the repository's api directly. Saved files live
 * under filesDir/library, and savedFiles walks that folder to confirm nothing is left behind.
 */
package cn.pribedor.study.ui

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.pribedor.study.MainActivity
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.TestHost
import cn.pribedor.study.login
import cn.pribedor.study.tab
import cn.pribedor.study.media.ListeningService
import cn.pribedor.study.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The paper id that media ids, saved ids and audio paths are checked against.
     */
    private val id = "cet6-2024-06-v1"

    @Before fun setUp() = TestHost.setUp()

    /**
     * Checks once without waiting and always matches substrings; callers that need to wait wrap it
     * in waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openLibrary() {
        // Opens tab 3 only when the 资料与空间 row isn't already visible, so the helper also works
        // after navigating back.
        if (!shown("资料与空间")) rule.tab(3)
        rule.onNodeWithText("资料与空间").performScrollTo().performClick()
        rule.onNodeWithText("真题资料库").performClick()
    }

    private fun openPaper(service: ListeningService) {
        // Opens the first 阅读原卷 entry and waits for the page image to appear.
        rule.onAllNodesWithText("阅读原卷")[0].performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("原卷页面").fetchSemanticsNodes().isNotEmpty() }
        // Taps until the screen's controller has connected to the service and handed it the audio.
        rule.waitUntil(10_000) {
            // Each attempt moves compose time 100 ms and taps play; the loop ends once a session's
            // current item has the paper id as its media id.
            rule.mainClock.advanceTimeBy(100)
            rule.onNodeWithText("播放").performClick()
            service.sessions.any { it.player.currentMediaItem?.mediaId == id }
        }
        // The text view must show the paper's first heading, and the question view must show a
        // known title, before back returns to the library.
        rule.onNodeWithText("文字").performClick()
        rule.waitUntil(5_000) { shown("Part I Writing") }
        rule.onNodeWithText("做题").performClick()
        rule.onNodeWithText("Walking to Class").assertExists()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** Against a server of its own, which is shut down before the saved paper is opened again. */
    @Test
    fun libraryRefreshesOpensSavesOpensOfflineAndRemoves() {
        // Built inside the test so it can be closed partway through.
        val server = StandInServer()
        val service = Robolectric.buildService(ListeningService::class.java).create().get()
        val component = ComponentName(ApplicationProvider.getApplicationContext(), ListeningService::class.java)
        shadowOf(rule.activity.application).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        try {
            rule.login(address = server.address)
            val library = (rule.activity.application as StudyApplication).graph.library
            openLibrary()
            rule.onNodeWithText("刷新资料").performClick()
            // Waits for both the summary line (two papers, none saved) and the library's loading
            // flag to clear.
            rule.waitUntil(10_000) { shown("2 套资料 · 0 套已离线保存") && !library.loading }
            openPaper(service)
            openLibrary()
            // Saves the first paper listed, which is expected to be the one with this id.
            rule.onAllNodesWithText("离线保存 ·", substring = true)[0].performScrollTo().performClick()
            rule.waitUntil(10_000) { shown("移除离线") }
            assertEquals(setOf(id), library.savedIds)
            rule.onNodeWithText("仅看已保存").performClick()
            // The saved-only filter shows the 2024年6月 entry and hides the 2023年12月 one.
            assertTrue(shown("2024年6月") && !shown("2023年12月"))
            // With the server closed, the second openPaper, audio included, has to run from the
            // saved copy.
            server.close()
            openPaper(service)
            openLibrary()
            rule.onNodeWithText("移除离线").performScrollTo().performClick()
            rule.waitUntil(10_000) { library.savedIds.isEmpty() && !shown("移除离线") }
            // Removing the paper must also delete its files from disk.
            assertTrue(savedFiles().isEmpty())
        } finally {
            // Tears the service down even when an assert fails.
            service.onDestroy()
        }
    }

    private fun savedFiles() = File(ApplicationProvider.getApplicationContext<StudyApplication>().filesDir, "library").walk().filter { it.isFile }.toList()

    /**
     * Waits for graph.ready, then logs out and back in as the given user against TestHost; the
     * same graph object is returned with that account's library state.
     */
    private fun graph(user: String, password: String): StudyGraph {
        val graph = (rule.activity.application as StudyApplication).graph
        rule.waitUntil(20_000) { graph.ready.value }
        runBlocking { graph.logout(); graph.login(TestHost.address, user, password) }
        return graph
    }

    @Test
    fun aFileOfWrongSizeOrHashFailsTheSaveAndLeavesNothing() {
        val graph = graph(TestHost.USER, TestHost.PASSWORD)
        val api = graph.repository.value!!.api
        // The document stays cached in memory, so the save checks the files against the altered entry.
        val file = runBlocking { graph.library.paper(api, id) }.getJSONArray("files").getJSONObject(0)
        val bytes = file.getLong("bytes")
        // Lowering the cached entry's size by one makes the save fail with the size message.
        file.put("bytes", bytes - 1)
        assertEquals("资料大小不符", runCatching { runBlocking { graph.library.save(api, id) } }.exceptionOrNull()?.message)
        // With the size restored and sha256 replaced, the save fails with the checksum message
        // instead.
        file.put("bytes", bytes).put("sha256", "0".repeat(64))
        assertEquals("资料校验失败，请重试", runCatching { runBlocking { graph.library.save(api, id) } }.exceptionOrNull()?.message)
        // Neither failed save leaves a saved id or a file.
        assertTrue(graph.library.savedIds.isEmpty() && savedFiles().isEmpty())
        // Called on its own, a failed save leaves no file at its target either.
        val target = File(rule.activity.filesDir, "page.jpg")
        // Calls the api's file download directly with the entry's path and the replaced hash.
        assertEquals("资料校验失败，请重试", runCatching { runBlocking { api.saveLibraryFile(file.getString("path"), target, bytes, "0".repeat(64)) } }.exceptionOrNull()?.message)
        assertTrue(!target.exists())
    }

    @Test
    fun anAccountSwitchKeepsSavedPapersApart() {
        var graph = graph(TestHost.USER, TestHost.PASSWORD)
        // The first account refreshes the list and then saves the paper.
        runBlocking { graph.library.refresh(graph.repository.value!!.api); graph.library.save(graph.repository.value!!.api, id) }
        assertEquals(setOf(id), graph.library.savedIds)
        graph = graph(TestHost.PARTNER, TestHost.PARTNER_PASSWORD)
        // The partner account sees none of the first account's saved papers.
        assertTrue(graph.library.savedIds.isEmpty())
        // Unsaved audio resolves to an http URI; for the account that saved the paper it resolves
        // to a local file URI.
        assertEquals("http", graph.library.audio("/v1/library/files/$id/audio.mp3")!!.scheme)
        graph = graph(TestHost.USER, TestHost.PASSWORD)
        assertEquals(setOf(id), graph.library.savedIds)
        assertEquals("file", graph.library.audio("/v1/library/files/$id/audio.mp3")!!.scheme)
    }
}
