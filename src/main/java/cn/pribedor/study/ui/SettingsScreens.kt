/*
 * Three settings screens are defined here, and each keeps its own editable state in Compose and
 * sends side effects through actions.run. GoalScreen starts its fields from goal(events), checks
 * every field when the user saves, and only then passes them to saveGoal. ProfileScreen builds its
 * display from the meta map (last sync time, errors, restore flag), the pending count and the
 * theme flow. It can start a sync, change the theme or log out after a confirmation dialog.
 * ReminderSettingsScreen edits one JSON object that is stored under the "reminders" meta key, and
 * it reschedules after every change.
 */
package cn.pribedor.study.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.Goal
import cn.pribedor.study.core.Module
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.data.MetaRow
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Every field is held as a string that rememberSaveable seeds from goal(events) only on first
 * composition. Later changes to events do not overwrite what the user has typed.
 */
@Composable fun GoalScreen(events: List<StudyEvent>, actions: UiActions, done: () -> Unit) {
    val saved = goal(events)
    var score by rememberSaveable { mutableStateOf(saved.targetScore.toString()) }
    var date by rememberSaveable { mutableStateOf(saved.examDate) }
    var minutes by rememberSaveable { mutableStateOf(saved.dailyMinutes.toString()) }
    var newWords by rememberSaveable { mutableStateOf(saved.newWords.toString()) }
    var idle by rememberSaveable { mutableStateOf(saved.inactivitySeconds.toString()) }
    var priority by rememberSaveable { mutableStateOf(saved.reviewPriority) }
    var weak by rememberSaveable { mutableStateOf(saved.weak.joinToString(",")) }
    // Plain remember is used here, so a shown validation message is lost when the activity is
    // recreated, while the field values survive.
    var error by remember { mutableStateOf<String?>(null) }
    ScreenBody {
        Title("个人学习目标", "跳过诊断也可生成计划；目标分数仅用于安排练习。")
        OutlinedTextField(score, { score = it }, Modifier.fillMaxWidth(), label = { Text("目标分数") })
        OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text("考试日期 YYYY-MM-DD") })
        OutlinedTextField(minutes, { minutes = it }, Modifier.fillMaxWidth(), label = { Text("每天可学习分钟") })
        OutlinedTextField(newWords, { newWords = it }, Modifier.fillMaxWidth(), label = { Text("每日新词数量") })
        Choices(listOf("到期优先", "新词优先", "困难优先"), priority) { priority = it }
        OutlinedTextField(idle, { idle = it }, Modifier.fillMaxWidth(), label = { Text("无操作暂停秒数（120-1800）") })
        Section("自选薄弱项")
        // The weak field is a comma-joined list of module names, and the set is rebuilt from the
        // current string for each checkbox. For example, "reading," gives {reading}, and checking
        // writing then stores "reading,writing", because toSet keeps insertion order and new names
        // go at the end.
        listOf(Module.vocabulary, Module.listening, Module.reading, Module.writing, Module.translation).forEach { module ->
            val selected = weak.split(',').filter { it.isNotBlank() }.toSet()
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(module.name in selected, onCheckedChange = {
                    weak = (if (it) selected + module.name else selected - module.name).joinToString(",")
                })
                Text(module.title, Modifier.padding(top = 12.dp))
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({
            // A malformed date becomes null through runCatching, so it fails the check below
            // instead of throwing.
            val parsedDate = runCatching { LocalDate.parse(date) }.getOrNull()
            val parsedScore = score.toIntOrNull()
            val parsedNew = newWords.toIntOrNull()
            val parsedMinutes = minutes.toIntOrNull()
            val parsedIdle = idle.toIntOrNull()
            // Ranges are inclusive: score 1..710, minutes 5..720, new words 0..200, idle
            // 120..1800. A date equal to today passes, because only earlier dates are rejected.
            // For example, idle "90" or score "711" shows the same single error message.
            if (parsedScore == null || parsedScore !in 1..710 || parsedMinutes == null || parsedMinutes !in 5..720 || parsedNew == null || parsedNew !in 0..200 || parsedIdle == null || parsedIdle !in 120..1800 || parsedDate == null || parsedDate < LocalDate.now()) {
                error = "请检查数值与日期，考试日期不能早于今天"
            } else actions.run {
                // The toInt() calls here re-read the same strings that just passed toIntOrNull and
                // the range checks, so they cannot throw. Blank entries in the weak list are
                // dropped, so an empty field saves an empty set.
                saveGoal(actions, done, mutableStateOf(score), mutableStateOf(date), mutableStateOf(minutes), mutableStateOf(newWords), mutableStateOf(weak), mutableStateOf(idle), mutableStateOf(priority))
            }
        }) { Text("保存目标") }
        Hint("已有今日任务与完成记录会保留，可在学习页调整。新目标用于后续计划；首次设置时会生成今日任务。")
        Hint("估计分数不等于六级官方常模参照报道分数。实际考试安排以教育考试院公布为准。")
    }
}
/**
 * The syncing flag drives the status tag, the button label and the button's enabled state, which
 * blocks a second tap while a sync is in progress.
 */
@Composable fun ProfileScreen(graph: StudyGraph, events: List<StudyEvent>, meta: Map<String, String>, pending: Int, actions: UiActions, navigate: (String) -> Unit) {
    val syncing = remember { mutableStateOf(false) }
    var logoutConfirm by remember { mutableStateOf(false) }
    val theme by graph.theme.collectAsState()
    val hydrated by actions.repo.hydrated.collectAsState()
    ScreenBody {
        Title("我的")
        AccountIdentity(actions.repo.api.session.name, "六级研习 · 个人记录独立保存")
        Section("学习设置")
        MenuRow("备考目标与每日强度", "参考目标 ${goal(events).targetScore} 分 · 每天 ${goal(events).dailyMinutes} 分钟") { navigate("goal") }
        MenuRow("水平诊断", "可跳过，可随时重新测试；不使用 AI") { navigate("diagnostic") }
        MenuRow("通知与免打扰", "每日提醒、到期复习与临近考试提醒") { navigate("reminders") }
        Section("外观")
        val choices = listOf("浅色", "深色", "跟随系统")
        // Only "light" and "dark" map to their own labels; any other stored theme value, including
        // none, shows as follow system. The chosen label is passed unchanged to setTheme.
        val current = choices[when (theme) { "light" -> 0; "dark" -> 1; else -> 2 }]
        Choices(choices, current) { value ->
            actions.run { setTheme(graph, value) }
        }
        Section("资源与版本")
        MenuRow("资料与空间", "内置 ${graph.catalog.words.size} 词 · ${graph.library.papers.size} 套资料") { navigate("resources") }
        MenuRow("版本更新", "当前 1.3.1-preview · 检查新版本") { navigate("update") }
        Section("云同步")
        StudyPanel {
            // The syncing state is checked first, so an active sync hides the pending-records
            // label even when pending is above zero.
            InfoTag(if (syncing.value) "正在同步" else if (pending > 0) "有待同步记录" else "本机无待上传记录")
            Text("$pending 条待同步", style = MaterialTheme.typography.titleLarge)
            // last_sync is read as epoch milliseconds and formatted in the device time zone. A
            // missing or non-numeric value shows "尚未同步".
            val time = meta["last_sync"]?.toLongOrNull()?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) } ?: "尚未同步"
            Hint("上次成功：$time")
            // The hint appears only when the repository has not hydrated and the restore_complete
            // meta value is not exactly "true".
            if (!hydrated && meta["restore_complete"] != "true") Hint("首次恢复云端历史尚未完成，可先自由练习；待完整恢复后再生成计划，避免覆盖已有完成记录。")
            // takeIf(String::isNotBlank) treats an empty or whitespace-only stored error as no
            // error. The clock warning below uses the same rule.
            val syncError = meta["sync_error"]?.takeIf(String::isNotBlank)
            syncError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val clockWarn = meta["clock_warning"]?.takeIf(String::isNotBlank)
            clockWarn?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The flag is set before the block is handed to actions.run. The finally resets it
            // whether sync returns or throws, so the button does not stay disabled after a
            // failure.
            OutlinedButton({
                syncing.value = true
                actions.run {
                    try {
                        actions.repo.sync()
                    } finally {
                        syncing.value = false
                    }
                }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !syncing.value) { Text(if (syncing.value) "同步中…" else "立即同步 / 重试") }
            Hint("换机只能恢复已同步记录。删除媒体缓存不清除个人历史，退出后本机数据仍按账号独立保存。")
        }
        Section("账号与隐私")
        Text("固定双账号 · 个人记录严格隔离", style = MaterialTheme.typography.titleSmall)
        Hint("服务：${actions.repo.api.session.address}")
        Hint("伙伴只看到每日/历史时长、连续学习天数、任务完成率和整体进度。不能查看你的生词、错题、文稿、模拟成绩或在线状态。")
        Hint("个人完整历史用于离线复习与幂等同步；文稿只在主动批改时发送给 DeepSeek。密钥只存服务器，登录凭据由 Android Keystore 加密。")
        OutlinedButton({ logoutConfirm = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("退出登录") }
    }
    // Confirming calls graph.logout and does not clear logoutConfirm itself. The dialog text warns
    // about unsynced records only when pending is above zero.
    if (logoutConfirm) AlertDialog(
        onDismissRequest = { logoutConfirm = false },
        confirmButton = { TextButton({ actions.run { graph.logout() } }) { Text("继续退出") } },
        dismissButton = { TextButton({ logoutConfirm = false }) { Text("取消") } },
        title = { Text("退出当前账号？") },
        text = { Text(if (pending > 0) "还有 $pending 条记录未同步。记录保留在此设备当前账号内，换机暂时无法恢复；另一个账号不会看到这些记录。" else "本机数据按账号保留，伙伴账号无法查看。") },
    )
}
@Composable fun ReminderSettingsScreen(meta: Map<String, String>, actions: UiActions) {
    // The whole reminder configuration lives as one JSON string in saveable state, seeded once
    // from meta and starting as an empty object when nothing is stored.
    val current = rememberSaveable { mutableStateOf(meta["reminders"] ?: "{}") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (!it) actions.notify("通知未授权，学习功能仍可正常使用") }
    val raw = JSONObject(current.value)
    // save re-parses the latest string, adds or replaces one key and updates the state first, so
    // the screen reflects the change at once. It then persists the row and calls schedule so that
    // scheduling reads the new settings.
    fun save(key: String, value: Any) { current.value = JSONObject(current.value).put(key, value).toString(); actions.run { actions.repo.dao.putMeta(MetaRow("reminders", current.value)); actions.graph.schedule() } }
    ScreenBody {
        Title("提醒设置", "本地规则触发，不调用 AI。后台执行受系统省电影响，提醒时间可能有合理延迟。")
        // Each reminder kind derives its sub-keys from its base key. For "review" these are
        // "review_time" (default "20:00") and "review_frequency_hours" (default 24); only "daily"
        // defaults to "19:00".
        listOf("daily" to "每日固定提醒", "smart" to "未完成任务智能提醒", "review" to "到期单词提醒", "exam" to "考试临近提醒（14天内）").forEach { (key, title) ->
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The switch saves the new state before asking for notification permission. A
                // denial only shows a notice and leaves the stored switch on.
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // Android 13+ asks for the notification permission at runtime
                Switch(raw.optBoolean(key, false), { enabled -> save(key, enabled); if (enabled && Build.VERSION.SDK_INT >= 33) launcher.launch("android.permission.POST_NOTIFICATIONS") })
            }
            // Keying rememberSaveable by the reminder key gives each field its own saved text
            // inside the loop. Every keystroke updates the field, but only values that LocalTime
            // accepts are saved. For example, "19:3" stays on screen unsaved, while "19:30" is
            // stored.
            var time by rememberSaveable(key) { mutableStateOf(raw.optString("${key}_time", if (key == "daily") "19:00" else "20:00")) }
            OutlinedTextField(time, { value ->
                time = value; runCatching { LocalTime.parse(value) }.onSuccess { save("${key}_time", value) }
            }, Modifier.fillMaxWidth(), label = { Text("时间 HH:mm") })
            // The selected label is built from the stored integer, and a tap stores the label with
            // "小时" removed as an int. For example, "12小时" becomes 12.
            Choices(listOf("4小时", "12小时", "24小时", "48小时"), "${raw.optInt("${key}_frequency_hours", 24)}小时") { save("${key}_frequency_hours", it.removeSuffix("小时").toInt()) }
            HorizontalDivider()
        }
        // Quiet hours use the same parse-then-save rule, stored under their own keys without a
        // suffix, with defaults of 22:00 and 08:00.
        listOf("quiet_start" to "免打扰开始", "quiet_end" to "免打扰结束").forEach { (key, title) ->
            var text by rememberSaveable(key) { mutableStateOf(raw.optString(key, if (key == "quiet_start") "22:00" else "08:00")) }
            OutlinedTextField(text, { value -> text = value; runCatching { LocalTime.parse(value) }.onSuccess { save(key, value) } }, Modifier.fillMaxWidth(), label = { Text("$title HH:mm") })
        }
    }
}
