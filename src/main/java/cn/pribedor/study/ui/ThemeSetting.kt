/*
 * Maps one exact label to light, another to dark and any other value to system, then applies it.
 */
package cn.pribedor.study.ui

import cn.pribedor.study.StudyGraph

internal suspend fun setTheme(graph: StudyGraph, value: String) {
    val v = if (value == "\u6d45\u8272") "light" else if (value == "\u6df1\u8272") "dark" else "system"
    graph.theme(v)
}
