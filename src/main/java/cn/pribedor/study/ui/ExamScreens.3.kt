package cn.pribedor.study.ui

import androidx.compose.runtime.Composable
import cn.pribedor.study.StudyGraph
import cn.pribedor.study.core.StudyEvent

@Composable
fun ExamScreen(
    id: String,
    graph: StudyGraph,
    events: List<StudyEvent>,
    actions: UiActions,
    navigate: (String) -> Unit,
) {
    val catalog = graph.catalog
    // Exam content runs inside WordLookupHost, with the catalog's word function as its resolver.
    WordLookupHost(catalog::word) {
        ExamScreenContent(id, graph, events, actions, navigate)
    }
}
