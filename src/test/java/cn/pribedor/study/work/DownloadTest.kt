/*
 * Runs resource-pack downloads through WorkManager's test driver. Each run first plants a partial
 * file as if left by an earlier attempt, logs in, and queues the work with queueDownload. The test
 * then marks all constraints met and polls until the work finishes. It checks the final state, the
 * error text, and whether the partial and installed files remain.
 */
package cn.pribedor.study.work

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.TestHost
import cn.pribedor.study.stubs.StandInLibrary
import cn.pribedor.study.ui.UiActions
import cn.pribedor.study.ui.queueDownload
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Resource packs through DownloadWorker, queued as the app queues downloads, and Catalog. */
@RunWith(AndroidJUnit4::class)
class DownloadTest {
    private val app get() = ApplicationProvider.getApplicationContext<StudyApplication>()
    private val id = "cet6-extra-1"
    /**
     * Throws if the server's library has no pack with this id.
     */
    private val pack get() = TestHost.server.library.pack(id)!!
    /**
     * The partial file must sit at this path for the download to resume from it.
     */
    private val part get() = File(app.filesDir, "downloads/$id.part")

    @Before fun setUp() = TestHost.setUp()

    /** Leaves [kept] as the partial file of an earlier attempt, then logs in and runs the download of [bytes]. */
    private fun download(kept: ByteArray, bytes: Long = pack.size.toLong()): WorkInfo = runBlocking {
        part.parentFile!!.mkdirs(); part.writeBytes(kept)
        val graph = app.graph
        // Polls every 50 ms until the graph reports it is ready, and only then logs in.
        while (!graph.ready.value) delay(50)
        graph.login(TestHost.address, TestHost.USER, TestHost.PASSWORD)
        // Passes the pack's SHA-256 and a declared size, which defaults to the pack's real size.
        queueDownload(UiActions(graph, graph.repository.value!!, graph.scope) {}, "resource", id, StandInLibrary.sha256(pack), bytes)
        val manager = WorkManager.getInstance(app)
        val work = manager.getWorkInfosForUniqueWork("download:resource:$id").get().single().id
        // The test driver runs the work only once its constraints are marked as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work)
        // Makes at most 400 polls 50 ms apart, about 20 seconds, then fails with a timeout.
        repeat(400) { manager.getWorkInfoById(work).get()?.takeIf { it.state.isFinished }?.let { return@runBlocking it }; delay(50) }
        throw AssertionError("timed out")
    }

    @Test fun resourcePackResumesInstallsAndLoads() {
        // The kept 1000 bytes are the pack's own first bytes, so the resume completes and the
        // partial file is gone afterwards.
        assertEquals(WorkInfo.State.SUCCEEDED, download(pack.copyOf(1000)).state)
        assertFalse(part.exists())
        app.graph.catalog.load()
        assertTrue(app.graph.catalog.words.any { it.id == "w-volunteer" } && app.graph.catalog.passages.any { it.id == "$id-reading-1" })
    }

    /** The kept bytes are not the server's, so only a ranged resume fails the hash. */
    @Test fun resumedFileWithBadHashIsDiscarded() {
        val failed = download(ByteArray(1000))
        assertEquals(WorkInfo.State.FAILED to "校验失败，文件已丢弃，请重新下载", failed.state to failed.outputData.getString("error"))
        assertFalse(part.exists() || File(app.filesDir, "resources/$id").exists())
    }

    @Test fun oversizedDownloadIsDiscarded() {
        // Declares a size one byte smaller than the pack, with no partial file, so the bytes
        // received exceed the declared size.
        val oversized = download(ByteArray(0), pack.size - 1L)
        assertEquals(WorkInfo.State.FAILED to "下载大小超出清单", oversized.state to oversized.outputData.getString("error"))
        assertFalse(part.exists())
    }
}
