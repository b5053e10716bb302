package cn.pribedor.study.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.pribedor.study.StudyGraph

@Composable
fun LibraryScreen(graph: StudyGraph, actions: UiActions, navigate: (String) -> Unit) {
    val library = graph.library
    // This label also works as the no-filter value: the filter below compares against it. Both
    // choices survive rotation through rememberSaveable.
    var year by rememberSaveable { mutableStateOf("全部年份") }
    var localOnly by rememberSaveable { mutableStateOf(false) }
    // Load the library on first show when nothing is there yet.
    LaunchedEffect(Unit) { if (library.papers.isEmpty() && !library.loading) library.refresh(actions.repo.api) }
    ScreenBody {
        Title("真题资料库", "在线阅读原卷与解析，听力即点即播。需要离线使用时再保存。")
        Text("${library.papers.size} 套资料 · ${library.savedIds.size} 套已离线保存")
        Row(verticalAlignment = Alignment.Top) {
            // Refresh is disabled while a load is running, so fetches never overlap.
            TextButton(onClick = { actions.runBusy { library.refresh(actions.repo.api) } }, enabled = !library.loading) { Text("刷新资料") }
            TextButton(onClick = { localOnly = !localOnly }) { Text(if (localOnly) "查看全部" else "仅看已保存") }
        }
        if (library.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        library.error?.let { Hint(it) }
        // The no-filter label always comes first. Each year is then listed once, in the order it
        // first appears in the papers.
        val years = listOf("全部年份") + library.papers.map { it.getString("year") }.distinct()
        Choices(years, year) { year = it }
        // The empty state is shown only once loading has finished, so it does not flash during the
        // first fetch.
        if (library.papers.isEmpty() && !library.loading) {
            EmptyState("还没有可用资料", "连接网络后刷新资料库。已保存的资料可离线打开。")
        }
        library.papers
            .filter { (year == "全部年份" || it.getString("year") == year) && (!localOnly || it.getString("id") in library.savedIds) }
            .forEach { paper ->
                val id = paper.getString("id")
                StudyPanel {
                    val saved = id in library.savedIds
                    Text(paper.getString("title"), style = MaterialTheme.typography.titleMedium)
                    Text("${paper.getString("sessionLabel")} · CET-6 · ${if (saved) "已离线保存" else "在线可用"}", style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Practice tests open only for saved papers. The id is URI-encoded so that
                        // characters such as "/" cannot split the route.
                        Button(onClick = { if (saved) navigate("simulation/${Uri.encode(id)}") else actions.info("请先保存到离线") }) { Text("模考") }
                        Button(onClick = { actions.run { library.openReading(id) } }) { Text("原文") }
                        Button(onClick = { actions.run { library.openAnswers(id) } }) { Text("解析") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Online listening is enabled only while the paper is not saved.
                        Button(onClick = { library.openListening(id) }, enabled = !saved, modifier = Modifier.padding(bottom = 6.dp)) { Text("在线听") }
                        TextButton(onClick = {
                            if (saved) actions.run { library.delete(id) }
                            else actions.busy = "正在下载资料${'包'}…"
                        }, modifier = Modifier.padding(bottom = 4.dp)) { Text(if (saved) "删除" else "保存") }
                    }
                }
            }
    }
}
