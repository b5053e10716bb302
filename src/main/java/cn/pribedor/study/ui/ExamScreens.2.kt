package cn.pribedor.study.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.Module
import java.time.Instant
import java.time.ZoneId

// Exam list screen body: the mode, time and module choices, the paper cards and the history rows.
@Composable
fun ColumnScope.ExamListScreenBody(
    navigate: (String) -> Unit,
    snapshots: List<ExamState>,
    actions: UiActions,
    graph: StudyGraph,
    modeState: MutableState<String>,
    minutesState: MutableState<String>,
    modulesState: MutableState<String>
) {
    Title(
        title = "模拟考试",
        body = "时限、顺序、题型和权重由试卷资源模板提供，不假定考试结构永远不变。"
    )
    TextButton(onClick = { navigate("library") }) { Text("资料设置") }
    val modes = listOf("严格模拟", "自由模拟", "专项测试")
    val mode = modeState.value
    Choices(
        options = modes,
        selected = mode,
        onSelected = { modeState.value = it }
    )
    // The time limit and module pickers are shown only when the mode differs from this literal.
    if (modeState.value != "\u4e25\u683c\u6a21\u62df") {
        val minutes = minutesState.value
        val minuteValue = minutes
        OutlinedTextField(
            value = minuteValue,
            // Only digits are kept in the time limit
            onValueChange = { minutesState.value = it.filter { c -> c.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("时限分钟") }
        )
        val modules = listOf("writing", "listening", "reading", "translation")
        modules.forEach { module ->
            val selectedModules = modulesState.value.split(',').toSet()
            Row {
                val modulesToggle = selectedModules
                val enabled = module in modulesToggle
                Checkbox(
                    checked = enabled,
                    onCheckedChange = { wanted ->
                        val updated = if (wanted) modulesToggle + module else modulesToggle - module
                        modulesState.value = updated.joinToString(",")
                    }
                )
                // valueOf needs the exact constant name, so a name here that is not a Module
                // constant throws IllegalArgumentException.
                Text(Module.valueOf(module).title, Modifier.padding(12.dp))
            }
        }
    }
    graph.catalog.papers.forEach { paper ->
        val paperValue = paper
        Text(paperValue.title, style = MaterialTheme.typography.titleMedium)
        Hint(paperValue.source)
        var defaultSeconds = 0
        paperValue.sections.forEach {
            defaultSeconds += it.seconds
        }
        // Integer division drops leftover seconds, so sections totalling 5430 s show as 90
        // minutes.
        val minutesText = defaultSeconds / 60
        var detail = "${paperValue.sections.size} 节 · 默认 $minutesText 分钟"
        if (paperValue.sample) {
            detail = "$detail · sample，题量不等同完整历年真题"
        }
        Hint(detail)
        FilledTonalButton(
            onClick = {
                startPaper(
                    actions = actions,
                    paper = paperValue,
                    graph = graph,
                    navigate = navigate,
                    modeState = modeState,
                    modulesState = modulesState,
                    minutesState = minutesState
                )
            }
        ) {
            // The label follows the currently selected mode, so it changes as soon as another mode
            // is picked.
            Text("开始${modeState.value}")
        }
        HorizontalDivider()
    }
    Section("进行中与历史")
    // On an empty list this hint is the only row, since the loop below adds nothing.
    if (snapshots.isEmpty()) {
        Hint("暂无模拟记录。")
    }
    snapshots.forEach { examState ->
        val snapshot = examState
        // Only the stored mode "strict" is labelled strict; any other value falls under
        // free/special.
        val title = (if (snapshot.mode == "strict") "严格" else "自由/专项") +
                " · " + (if (snapshot.submitted) "已交卷" else "继续考试")
        // The start time is rendered in the device's zone, and LocalDateTime.toString gives
        // ISO-8601 text with no zone suffix.
        val body = Instant.ofEpochMilli(snapshot.startedAt).atZone(ZoneId.systemDefault())
            .toLocalDateTime().toString()
        MenuRow(
            title = title,
            body = body,
            onClick = { examSnapshotOpen(navigate = navigate, state = snapshot) }
        )
    }
}
