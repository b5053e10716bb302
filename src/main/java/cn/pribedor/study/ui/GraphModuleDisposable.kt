/*
 * Effect cleanup that clears the graph's module by passing null on dispose.
 */
package cn.pribedor.study.ui

import androidx.compose.runtime.DisposableEffectResult
import cn.pribedor.study.StudyGraph

internal class GraphModuleDisposable(private val graph: StudyGraph) : DisposableEffectResult {
        override fun dispose() {
            graph.module(null)
        }
    }
