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

/** Resource packs through DownloadWorker, as the app queues it, and Catalog. */
@RunWith(AndroidJUnit4::class)
class DownloadTest {
    private val app get() = ApplicationProvider.getApplicationContext<StudyApplication>()
    private val id = "cet6-extra-1"
    private val pack get() = TestHost.server.library.pack(id)!!
    private val part get() = File(app.filesDir, "downloads/$id.part").apply { parentFile!!.mkdirs() }

    @Before fun setUp() = TestHost.setUp()

    private suspend fun <T> until(read: suspend () -> T?): T {
        repeat(400) { read()?.let { return it }; delay(50) }
        throw AssertionError("timed out")
    }

    /** Logs in, queues the pack and lets it run; returns the finished work. */
    private suspend fun download(): WorkInfo {
        val graph = app.graph
        until { graph.ready.value.takeIf { it } }
        graph.login(TestHost.address, TestHost.USER, TestHost.PASSWORD)
        queueDownload(UiActions(graph, graph.repository.value!!, graph.scope) {}, "resource", id, StandInLibrary.sha256(pack), pack.size.toLong())
        val manager = WorkManager.getInstance(app)
        val work = manager.getWorkInfosForUniqueWork("download:resource:$id").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work)
        return until { manager.getWorkInfoById(work).get()?.takeIf { it.state.isFinished } }
    }

    @Test fun resourcePackResumesInstallsAndLoads() = runBlocking {
        part.writeBytes(pack.copyOf(1000))
        assertEquals(WorkInfo.State.SUCCEEDED, download().state)
        assertFalse(part.exists())
        app.graph.catalog.load()
        assertTrue(app.graph.catalog.words.any { it.id == "w-volunteer" })
        assertTrue(app.graph.catalog.passages.any { it.id == "$id-reading-1" })
    }

    /** The kept bytes are not the server's, so only a ranged resume fails the hash. */
    @Test fun resumedFileWithBadHashIsDiscarded() = runBlocking {
        part.writeBytes(ByteArray(1000))
        val failed = download()
        assertEquals(WorkInfo.State.FAILED, failed.state)
        assertEquals("校验失败，文件已丢弃，请重新下载", failed.outputData.getString("error"))
        assertFalse(part.exists())
        assertFalse(File(app.filesDir, "resources/$id").exists())
    }
}
