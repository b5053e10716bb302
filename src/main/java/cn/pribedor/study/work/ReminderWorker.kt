package cn.pribedor.study.work

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import cn.pribedor.study.MainActivity
import cn.pribedor.study.R
import cn.pribedor.study.StudyApplication
import cn.pribedor.study.core.Fsrs
import cn.pribedor.study.core.Goal
import cn.pribedor.study.core.Planner
import cn.pribedor.study.core.latest
import cn.pribedor.study.data.MetaRow
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Posts the open account's reminders by the rules that ReminderSettingsScreen saves in meta
 * "reminders"; the turn each rule last posted for is kept in meta "reminders_sent".
 */
class ReminderWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val graph = (applicationContext as StudyApplication).graph
        graph.ready.first { it }
        // Work left from another account finds no open repository of its own and posts nothing.
        val repo = graph.repository.value?.takeIf { it.api.session.userId == inputData.getString("user_id") }
            ?: return Result.success()
        val manager = NotificationManagerCompat.from(applicationContext)
        // Without the notification permission nothing is posted and no turn is used up.
        if (!manager.areNotificationsEnabled()) return Result.success()
        val rules = JSONObject(repo.dao.meta("reminders") ?: "{}")
        val now = LocalDateTime.now()
        if (quiet(rules, now.toLocalTime())) return Result.success()
        val sent = JSONObject(repo.dao.meta("reminders_sent") ?: "{}")
        val events = repo.all()
        val today = now.toLocalDate()
        val pending = Planner.current(events).count { it.date == today.toString() && it.status == "pending" }
        val due = Fsrs.replay(events).values.count { it.due <= System.currentTimeMillis() }
        val days = events.latest("goal").values.lastOrNull()?.json()?.let(Goal::from)
            ?.let { runCatching { ChronoUnit.DAYS.between(today, LocalDate.parse(it.examDate)) }.getOrNull() }
        // A null text means the rule has nothing to remind of now.
        val texts = mapOf(
            "daily" to "今天的学习计划已准备好，开始学习吧。",
            "smart" to "今日计划还有 $pending 项任务未完成。".takeIf { pending > 0 },
            "review" to "$due 个单词已到期，趁记忆还在复习一遍。".takeIf { due > 0 },
            "exam" to "距离六级考试还有 $days 天。".takeIf { days != null && days in 0L..14L },
        )
        val titles = mapOf("daily" to "每日学习提醒", "smart" to "今日任务未完成", "review" to "单词到期复习", "exam" to "考试临近")
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(applicationContext.getString(R.string.reminder_channel)).build())
        texts.entries.forEachIndexed { index, (key, text) ->
            if (!rules.optBoolean(key, false) || text == null) return@forEachIndexed
            val turn = turn(rules, key, now, sent.optString(key).ifEmpty { null }?.let(LocalDateTime::parse))
                ?: return@forEachIndexed
            // Due words open the review tab (an empty destination); the others the learning tab.
            val open = Intent(applicationContext, MainActivity::class.java)
                .putExtra("destination", if (key == "review") "" else key)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(titles.getValue(key)).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(applicationContext, index, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).build()
            manager.notify(index + 1, notification)
            sent.put(key, turn.toString())
        }
        repo.dao.putMeta(MetaRow("reminders_sent", sent.toString()))
        return Result.success()
    }

    companion object {
        const val CHANNEL = "reminders"

        /**
         * Quiet hours run from quiet_start up to quiet_end (22:00 to 08:00 unless set); a start
         * after the end runs across midnight, and equal times mean no quiet hours.
         */
        fun quiet(rules: JSONObject, time: LocalTime): Boolean {
            val start = LocalTime.parse(rules.optString("quiet_start", "22:00"))
            val end = LocalTime.parse(rules.optString("quiet_end", "08:00"))
            return if (start <= end) time >= start && time < end else time >= start || time < end
        }

        /**
         * A rule's turns start at its time of day and every frequency hours after it until
         * midnight. Returns the turn now falls in when it is at least frequency hours after the
         * turn last posted for, else null.
         */
        fun turn(rules: JSONObject, key: String, now: LocalDateTime, last: LocalDateTime?): LocalDateTime? {
            val at = now.toLocalDate().atTime(LocalTime.parse(rules.optString("${key}_time", if (key == "daily") "19:00" else "20:00")))
            if (now < at) return null
            val hours = rules.optLong("${key}_frequency_hours", 24)
            val turn = at.plusHours(ChronoUnit.HOURS.between(at, now) / hours * hours)
            return turn.takeIf { last == null || ChronoUnit.HOURS.between(last, it) >= hours }
        }
    }
}
