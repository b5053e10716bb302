/*
 * Runs a standalone focus timer whose state is a JSON object saved under the "focus_state" meta
 * key. Closed focus windows sit in a "windows" array, and an open window is marked by
 * "active_start". While the graph reports focus as active, that open window is counted up to the
 * current time. Effective time is the overlap of the focus windows with the learning intervals
 * built from the events. Start, pause and finish each copy the state, change it, save it, and
 * switch graph.focus; finishing also records a summary note that feeds the history list.
 */
package cn.pribedor.study.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.latest
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.StudyTime
import cn.pribedor.study.core.TimeInterval
import cn.pribedor.study.data.objects
import cn.pribedor.study.data.MetaRow

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/** 独立专注：开始、暂停、结束；有效时长只计专注窗口与学习时段的重叠部分，合并后统计 */
@Composable
fun FocusScreen(
    graph: StudyGraph,
    events: List<StudyEvent>,
    meta: Map<String, String>,
    actions: UiActions,
) {
    val active by graph.focusActive.collectAsState()
    val idle by graph.focusIdle.collectAsState()
    // Parsed from meta only on first composition; after that, store is the only thing that updates
    // it.
    val fs = remember { mutableStateOf(JSONObject(meta["focus_state"] ?: "{}")) }
    val start = fs.value.optLong("started", 0)
    // An open window is added only when focus is active and active_start is positive, ending at
    // the current time of this recomposition.
    val windows = fs.value.optJSONArray("windows")?.objects()
        ?.map { TimeInterval(it.getLong("start"), it.getLong("end"), "focus") }.orEmpty() +
        if (active && fs.value.optLong("active_start") > 0) listOf(TimeInterval(fs.value.getLong("active_start"), System.currentTimeMillis(), "focus")) else emptyList()
    val learning = StudyTime.intervals(events)
    // Each learning interval is clipped against each focus window, and the overlaps are merged
    // before summing, so each moment counts once. Example: learning 10:00–10:30 with windows
    // 10:10–10:20 and 10:15–10:40 gives overlaps 10:10–10:20 and 10:15–10:30, which merge to 20
    // minutes rather than 25.
    val effective = StudyTime.union(
        learning.flatMap { l -> windows.mapNotNull { w ->
            val s = max(l.start,w.start); val e = min(l.end,w.end); if (e>s) TimeInterval(s,e,"focus") else null
        }}
    ).sumOf { it.end - it.start }
    // Replaces the in-memory state, then writes the same JSON text to the meta table.
    fun store(next: JSONObject) { fs.value = next; actions.run { actions.repo.dao.putMeta(MetaRow("focus_state", next.toString())) } }
    fun pause(finish: Boolean) {
        graph.focus(false)
        // Works on a copy made through toString, so the remembered object is only replaced by
        // store.
        val next = JSONObject(fs.value.toString())
        val arr = next.optJSONArray("windows") ?: JSONArray()
        val activeStart = next.optLong("active_start")
        // Closes the open window at the current time; with no open window, nothing is added.
        if (activeStart > 0) arr.put(JSONObject().put("start", activeStart).put("end", System.currentTimeMillis()))
        next.put("windows", arr).put("active_start", 0).put("finished", finish)
        store(next)
        if (finish) actions.record("note", "focus:${next.optString("id")}",
            JSONObject().put("type","focus_summary").put("started_at", start).put("text","完成一次独立专注").put("windows", arr))
    }
    ScreenBody {
        Title("独立专注", "有效活动才累计，与学习模块重叠的时段只统计一次。")
        Text(duration(effective), style = MaterialTheme.typography.displayLarge)
        Text(if (active && idle) "无活动，已暂停累计，点击页面继续" else if (active) "专注进行中" else if (fs.value.optBoolean("finished")) "本次已结束" else if (start > 0) "已暂停，可继续" else "准备开始")
        if (!active) Button({
            val now = System.currentTimeMillis()
            // Starts a fresh session with a new id when none has begun or the last one finished;
            // otherwise resumes with the existing windows.
            val next = if (start == 0L || fs.value.optBoolean("finished")) JSONObject().put("id", UUID.randomUUID().toString()).put("started", now).put("windows", JSONArray()) else JSONObject(fs.value.toString())
            next.put("active_start", now).put("finished", false); store(next); graph.focus(true)
        }, Modifier.fillMaxWidth()) { Text(if (start>0 && !fs.value.optBoolean("finished")) "继续专注" else "开始新的专注") }
        if (active) OutlinedButton({ pause(false) }, Modifier.fillMaxWidth()) { Text("暂停") }
        // Finishing is offered whether the session is running or paused, until it is finished.
        if (start>0 && !fs.value.optBoolean("finished")) TextButton({ pause(true) }, Modifier.fillMaxWidth()) { Text("结束并记录") }
        Hint("长期无交互会停止累计，阈值可在个人目标中调整。听力播放时可后台计时，单纯停留前台不会无限计时。应用被回收后，已保存时段保留；再次进入后主动继续。")
        Section("专注历史")
        // Only the latest note events whose JSON type is focus_summary are kept, newest first, and
        // at most 20 are listed.
        val history = events.latest("note").values.filter { it.json().optString("type") == "focus_summary" }.sortedByDescending { it.occurredAt }
        if (history.isEmpty()) Hint("尚无结束的专注记录。")
        history.take(20).forEach { ev ->
            val st = Instant.ofEpochMilli(ev.json().getLong("started_at")).atZone(ZoneId.systemDefault()).toLocalDateTime().toString()
            Text(st); HorizontalDivider()
        }
    }
}
