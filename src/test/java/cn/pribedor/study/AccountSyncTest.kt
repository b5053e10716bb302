package cn.pribedor.study

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.data.Api
import cn.pribedor.study.data.ApiFailure
import cn.pribedor.study.media.ListeningService
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 2, 3, 4 and 20 through StudyGraph, its Room database and the stand-in server. */
@RunWith(AndroidJUnit4::class)
class AccountSyncTest {
    private val app get() = ApplicationProvider.getApplicationContext<StudyApplication>()

    @Before fun setUp() = TestHost.setUp()

    private suspend fun <T> until(read: suspend () -> T?): T {
        repeat(400) { read()?.let { return it }; delay(50) }
        throw AssertionError("timed out")
    }

    /** Logs in and waits for the first sync that opening the account starts. */
    private suspend fun loggedIn(graph: StudyGraph = app.graph): StudyGraph {
        until { graph.ready.value.takeIf { it } }
        graph.login(TestHost.address, TestHost.USER, TestHost.PASSWORD)
        until { graph.repository.value!!.dao.meta("last_sync") }
        return graph
    }

    @Test fun loginSurvivesRestartAndLogoutEndsIt() = runBlocking<Unit> {
        val graph = loggedIn()
        val session = graph.repository.value!!.api.session
        assertEquals(TestHost.server.accounts[0].name, session.name)
        assertFalse(app.getSharedPreferences("secure_session", 0).all.values.joinToString().contains(session.access))
        val restarted = StudyGraph(app)
        until { restarted.ready.value.takeIf { it } }
        assertEquals(session, restarted.repository.value!!.api.session)

        graph.logout()
        assertNull(graph.repository.value)
        assertNull(graph.secure.read())
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("account:${session.userId}").get().all { it.state == WorkInfo.State.CANCELLED })
        assertEquals(ListeningService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val refused = runCatching { Api(graph.secure, session).raw(session.address, "/v1/ai/reviews", token = session.access) }
        assertEquals(401, (refused.exceptionOrNull() as ApiFailure).status)
    }

    @Test fun syncWorkerPullsPushesAndStoresMeta() = runBlocking<Unit> {
        val graph = loggedIn()
        val repo = graph.repository.value!!
        val elsewhere = StudyEvent(kind = "note", entityId = "sync-elsewhere", payload = "{}")
        repo.api.call("/v1/sync/push", JSONObject().put("events", JSONArray().put(elsewhere.wire())))
        repo.record("note", "sync-here", JSONObject())
        graph.syncSoon()
        val manager = WorkManager.getInstance(app)
        val work = manager.getWorkInfosForUniqueWork("sync-now:${repo.api.session.userId}").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work); setInitialDelayMet(work) }
        until { manager.getWorkInfoById(work).get()?.state?.takeIf { it.isFinished } }.let { assertEquals(WorkInfo.State.SUCCEEDED, it) }

        assertTrue(repo.all().any { it.id == elsewhere.id })
        assertTrue(TestHost.server.events(repo.api.session.userId).any { it.entityId == "sync-here" })
        assertEquals(0, repo.dao.outboxCount().first())
        assertTrue(JSONObject(repo.dao.meta("partner")!!).has("daily"))
        assertTrue(JSONObject(repo.dao.meta("ai_reviews")!!).has("reviews"))
        assertEquals("", repo.dao.meta("sync_error"))
    }

    @Test fun unsentFutureEventsAreRepairedBeforePush() = runBlocking<Unit> {
        val repo = loggedIn().repository.value!!
        val future = System.currentTimeMillis() + 86_400_000
        val event = StudyEvent(kind = "note", entityId = "future-note", occurredAt = future, payload = JSONObject().put("start", future - 60_000).toString())
        repo.append(event)
        repo.sync()
        val stored = repo.all().single { it.id == event.id }
        assertTrue(stored.occurredAt < System.currentTimeMillis() + 300_000)
        assertEquals(future, stored.json().getLong("_original_occurred_at"))
        assertEquals(stored.occurredAt - 60_000, stored.json().getLong("start"))
        assertEquals(stored.occurredAt, TestHost.server.events(repo.api.session.userId).single { it.id == event.id }.occurredAt)
        assertTrue(repo.dao.meta("clock_warning")!!.isNotBlank())
    }

    @Test fun rejectedOrExpiredTokenIsRefreshed() = runBlocking<Unit> {
        val graph = loggedIn()
        val api = graph.repository.value!!.api
        val before = api.session
        TestHost.server.expireAccess()
        api.call("/v1/ai/reviews")
        assertNotEquals(before.access, api.session.access)
        assertEquals(api.session, graph.secure.read())

        val expired = api.session.copy(expires = 0)
        graph.secure.save(expired)
        val other = Api(graph.secure, expired)
        other.call("/v1/ai/reviews")
        assertNotEquals(expired.refresh, other.session.refresh)
    }

    @Test fun orderedKindsStayAfterTheLatestStoredEvent() = runBlocking<Unit> {
        val repo = loggedIn().repository.value!!
        repo.append(StudyEvent(kind = "note", entityId = "order", occurredAt = 1_000, payload = "{}"))
        repo.append(listOf("note", "note", "answer").map { StudyEvent(kind = it, entityId = "order", occurredAt = 900, payload = "{}") })
        val times = repo.all().filter { it.entityId == "order" }.groupBy({ it.kind }, { it.occurredAt })
        assertEquals(listOf(1_000L, 1_001L, 1_002L), times["note"])
        assertEquals(listOf(900L), times["answer"])
    }

    @Test fun moduleTimeIsRecordedAsSessionEvent() = runBlocking<Unit> {
        val graph = loggedIn()
        graph.module("READING")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        graph.module(null)
        val session = until { graph.repository.value!!.outbox().firstOrNull { it.kind == "session" } }.json()
        assertEquals("READING", session.getString("module"))
        assertEquals(20_000L, session.getLong("end") - session.getLong("start"))
    }

    @Test fun themeIsStoredAndReadAfterRestart() = runBlocking<Unit> {
        val graph = app.graph
        try {
            graph.theme("dark")
            val restarted = StudyGraph(app)
            until { restarted.theme.value.takeIf { it == "dark" } }
        } finally {
            graph.theme("system")
        }
    }
}
