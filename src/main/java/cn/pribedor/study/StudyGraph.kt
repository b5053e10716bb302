/*
 * Holds the app's long-lived services for one Android context: secure session storage, the
 * catalog, the online library and a study repository that is non-null only while an account is
 * open. Startup restores a saved session. A background loop then wakes every 10 seconds to read
 * the latest goal, update the idle flag and turn finished activity intervals from the shared clock
 * into stored session records. Login, restore and logout swap the repository and attach or detach
 * the library, while schedule and syncSoon register WorkManager jobs tagged with the account.
 * Every clock call is made while holding the clock's lock, because UI callers and the loop reach
 * it from different threads.
 */
package cn.pribedor.study

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import cn.pribedor.study.core.ActivityClock
import cn.pribedor.study.core.Goal
import cn.pribedor.study.core.latest
import cn.pribedor.study.data.Api
import cn.pribedor.study.data.Catalog
import cn.pribedor.study.data.DeviceClock
import cn.pribedor.study.data.LoginSession
import cn.pribedor.study.data.MetaRow
import cn.pribedor.study.data.OnlineLibrary
import cn.pribedor.study.data.SecureSession
import cn.pribedor.study.data.StudyRepository
import cn.pribedor.study.data.preferences
import cn.pribedor.study.media.ListeningService
import cn.pribedor.study.work.ReminderWorker
import cn.pribedor.study.work.SyncWorker
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

class StudyGraph(val context: Context) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the other loops and launches
     * on this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val secure = SecureSession(context)
    val catalog = Catalog(context)
    val library = OnlineLibrary(context, catalog)
    val repository = MutableStateFlow<StudyRepository?>(null)
    val ready = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val clock = ActivityClock()
    val focusActive = MutableStateFlow(false)
    val focusIdle = MutableStateFlow(false)
    /**
     * Stays empty until the startup coroutine reads the device identity, so a login anchor written
     * before then carries an empty identity.
     */
    var clockIdentity = ""
        private set
    /**
     * Written by the loop on IO threads and read by checkpoint on caller threads. The default of
     * 300,000 ms is used until the first goal is read.
     */
    @Volatile private var idleMilliseconds = 300_000L
    /**
     * Falls back to "system" both before the first preference read and when the key is absent.
     */
    val theme = context.preferences.data.map { it[stringPreferencesKey("theme")] ?: "system" }
        .stateIn(scope, SharingStarted.Eagerly, "system")

    init {
        scope.launch {
            try {
                clockIdentity = DeviceClock.identity(context)
                catalog.load()
                val saved = secure.read()
                if (saved != null) open(saved)
            } catch (e: Exception) { error.value = "未能恢复登录，请重新登录；本机学习数据仍保留" }
            // Set even when restoring fails, so observers stop waiting and can show the login
            // screen together with the message.
            ready.value = true
        }
        scope.launch {
            while (isActive) {
                delay(10_000)
                // The 10-second delay comes first, so each pass waits before checking. With no
                // open account the pass is skipped.
                val repositoryNow = repository.value ?: continue
                try {
                    val events = repositoryNow.all()
                    // Uses the last value of the latest goal event, or a default Goal when none
                    // exists. For example, an inactivity setting of 300 seconds gives 300,000 ms
                    // below.
                    val goal = events.latest("goal").values.lastOrNull()?.json()?.let(Goal::from) ?: Goal()
                    idleMilliseconds = goal.inactivitySeconds * 1000L
                    // True only while focus mode is on and the clock reports no activity within
                    // the idle window.
                    focusIdle.value = focusActive.value && !synchronized(clock) { clock.active(SystemClock.elapsedRealtime(), idleMilliseconds) }
                    val interval = synchronized(clock) { clock.tick(SystemClock.elapsedRealtime(), System.currentTimeMillis(), goal.inactivitySeconds * 1000L) }
                    if (interval != null) {
                        repositoryNow.record("session", UUID.randomUUID().toString(), JSONObject().put("start", interval.start).put("end", interval.end).put("module", interval.module))
                        // Clears only the storage-failure message set below, leaving unrelated
                        // errors in place.
                        if (error.value?.startsWith("学习计时") == true) error.value = null
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the catch-all below cannot swallow cancellation and keep the
                    // loop running.
                    throw e
                } catch (e: Exception) {
                    // Transient local storage faults must not permanently disable the active clock.
                    // The failure is only reported while the same repository is still open.
                    if (repository.value === repositoryNow) error.value = "学习计时保存失败，请检查手机存储，应用会继续重试。"
                }
            }
        }
    }

    suspend fun login(address: String, username: String, password: String) {
        val base = Api.address(address)
        // Logs in with the normalized base address and a trimmed username. The password is sent
        // unchanged.
        val response = Api(secure, LoginSession(base, "", "", "", "", 0)).raw(base, "/v1/auth/login", JSONObject().put("username", username.trim()).put("password", password))
        val session = LoginSession.from(response.put("address", base))
        secure.save(session)
        open(session)
        // When the server reports its time, it is stored next to the current elapsed-realtime and
        // the device identity as a clock anchor.
        response.takeIf { it.has("server_time") }?.let {
            val dao = repository.value?.dao ?: return@let
            dao.putMeta(MetaRow("clock_anchor", JSONObject().put("server", it.getLong("server_time")).put("elapsed", SystemClock.elapsedRealtime()).put("identity", clockIdentity).toString()))
        }
    }

    /**
     * Clears any earlier error, publishes a fresh repository, then starts the library refresh and
     * a first sync in the background. Sync failures are ignored.
     */
    private suspend fun open(session: LoginSession) {
        error.value = null
        library.attach(session)
        val repositoryNow = StudyRepository(context, Api(secure, session))
        repository.value = repositoryNow
        scope.launch { library.refresh(repositoryNow.api) }
        schedule()
        scope.launch { runCatching { repository.value?.sync() } }
    }

    suspend fun logout() {
        val repositoryNow = repository.value ?: return
        // A failed server logout is ignored, so local sign-out always continues.
        runCatching { repositoryNow.api.call("/v1/auth/logout", JSONObject()) }
        // Cancels every periodic and one-off job scheduled for this account through their shared
        // tag.
        WorkManager.getInstance(context).cancelAllWorkByTag("account:${repositoryNow.api.session.userId}")
        repository.value = null
        library.attach(null)
        // Closes the clock's module, focus and audio states at the same instant before the saved
        // session is cleared.
        synchronized(clock) { clock.module(null, SystemClock.elapsedRealtime()); clock.focus(false, SystemClock.elapsedRealtime()); clock.audio(false, SystemClock.elapsedRealtime()) }
        context.stopService(Intent(context, ListeningService::class.java))
        focusActive.value = false
        secure.clear()
        // The repository is closed after a 500 ms delay, once its reference has already been
        // cleared. Errors from closing are dropped.
        scope.launch { delay(500); runCatching { repositoryNow.close() } }
    }

    fun schedule() {
        val userId = repository.value?.api?.session?.userId ?: return
        // Fifteen minutes is WorkManager's minimum periodic interval. Retries back off
        // exponentially from 30 seconds.
        val sync = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("user_id" to userId)).addTag("account:$userId")
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        // KEEP leaves an already scheduled sync untouched, so calling this repeatedly does not
        // restart its period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("sync:$userId", ExistingPeriodicWorkPolicy.KEEP, sync)
        val reminders = PeriodicWorkRequestBuilder<ReminderWorker>(15, TimeUnit.MINUTES)
            .setInputData(workDataOf("user_id" to userId)).addTag("account:$userId").build()
        // UPDATE replaces the reminder request in place, unlike the sync job above.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("reminders:$userId", ExistingPeriodicWorkPolicy.UPDATE, reminders)
    }

    fun syncSoon() {
        val userId = repository.value?.api?.session?.userId ?: return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("user_id" to userId)).addTag("account:$userId")
            .setInitialDelay(5, TimeUnit.SECONDS).build()
        // KEEP means repeated calls while a request is still pending do not push back its 5-second
        // delay.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("sync-now:$userId", ExistingWorkPolicy.KEEP, request)
    }

    fun interaction() { synchronized(clock) { clock.activity(SystemClock.elapsedRealtime()) }; focusIdle.value = false }

    /**
     * Ticks the clock before applying the change, under the same lock, so a finished interval is
     * closed out under the old state. The record is then written off the lock in the background,
     * and write failures are ignored.
     */
    private fun checkpoint(change: () -> Unit) {
        val interval = synchronized(clock) {
            val committed = clock.tick(SystemClock.elapsedRealtime(), System.currentTimeMillis(), idleMilliseconds)
            change()
            committed
        }
        val repositoryNow = repository.value
        if (interval != null && repositoryNow != null) scope.launch { runCatching { repositoryNow.record("session", UUID.randomUUID().toString(), JSONObject().put("start", interval.start).put("end", interval.end).put("module", interval.module)) } }
    }
    fun module(module: String?) = checkpoint { clock.module(module, SystemClock.elapsedRealtime()) }
    fun foreground(value: Boolean) = checkpoint { clock.foreground(value, SystemClock.elapsedRealtime()) }
    fun audio(value: Boolean) = checkpoint { clock.audio(value, SystemClock.elapsedRealtime()) }
    /**
     * The focus flag is published only after the clock has been updated.
     */
    fun focus(value: Boolean) { checkpoint { clock.focus(value, SystemClock.elapsedRealtime()) }; focusActive.value = value }

    suspend fun theme(value: String) {
        context.preferences.edit { it[stringPreferencesKey("theme")] = value }
    }
}
