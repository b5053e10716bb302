package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.ExamState
import cn.pribedor.study.core.StudyEvent
import cn.pribedor.study.core.latest

@Composable
fun ExamListScreen(
    graph: StudyGraph,
    events: List<StudyEvent>,
    actions: UiActions,
    navigate: (String) -> Unit,
) {
    // rememberSaveable keeps these choices across configuration changes and saved-state
    // restoration.
    var mode by rememberSaveable { mutableStateOf("严格模拟") }
    // Kept as text so the field can hold any input. At start it is parsed, and anything that is
    // not a whole number falls back to 130 minutes.
    var minutes by rememberSaveable { mutableStateOf("130") }
    var modules by rememberSaveable { mutableStateOf("writing,listening,reading,translation") }
    // Latest exam snapshots that belong to a paper, newest first.
    val snapshots = latest(events, "exam").values
        .filter { it.json().has("paper_id") }
        .map { ExamState.from(it.entityId, it.json()) }
        .sortedByDescending(ExamState::startedAt)
    ScreenBody {
        SectionHeader("套卷")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(graph.papers.latestPaper()?.title ?: "当前没有套卷 JSON", fontWeight = FontWeight.Bold)
                Text("${graph.papers.listAll().size} 套可用；不再使用代码预设套卷。当前模式：${mode}；剩余 ${minutes} 分钟；模块 ${modules}", color = Good)
                FilledChipRow(listOf("严格模拟", "练习模式"), mode) { mode = it }
                ReviewFilterField("剩余时长", { minutes }, { minutes = it })
                ReviewFilterField("模块", { modules }, { modules = it })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Does nothing when no paper exists. Otherwise the start result is passed to
                    // sync before navigating to that paper's exam route.
                    Button(onClick = {
                        graph.papers.latestPaper()?.let { paper ->
                            actions.sync(ExamController(graph).start(paper, mode, minutes.toIntOrNull() ?: 130))
                            navigate("exam/${paper.id}")
                        }
                    }) { Text("开始考试") }
                    OutlinedButton(onClick = { navigate("papers") }) { Text("认领套卷") }
                }
            }
        }
        SectionHeader("考试历史")
        if (snapshots.isEmpty()) {
            EmptyHint("当前没有考试历史。")
        } else {
            // Rows follow the snapshot order, newest start first, one per exam entity.
            snapshots.forEach { exam -> ExamRow(exam, navigate) }
        }
    }
}
