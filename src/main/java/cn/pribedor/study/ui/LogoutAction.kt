/*
 * Suspending call that forwards logout to the graph.
 */
package cn.pribedor.study.ui

import cn.pribedor.study.StudyGraph

internal suspend fun logoutGraph(graph: StudyGraph) {
    graph.logout()
}
