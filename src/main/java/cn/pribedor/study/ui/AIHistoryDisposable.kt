/*
 * When the Compose effect is disposed, passes null to module on the held StudyGraph.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.DisposableEffectResult
import cn.pribedor.study.StudyGraph

private class AIHistoryDisposable(
    private val graph: StudyGraph,
) : DisposableEffectResult {
    override fun dispose() {
        graph.module(null)
    }
}
