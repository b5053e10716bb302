/*
 * Groups mistakes by their module string, for Grouping operations such as eachCount or fold.
 */
package cn.pribedor.study.ui

import cn.pribedor.study.core.Mistake
import kotlin.collections.Grouping

internal class MistakeGrouping(private val source: Iterable<Mistake>) : Grouping<Mistake, String> {
        override fun sourceIterator(): Iterator<Mistake> = source.iterator()
        override fun keyOf(element: Mistake): String = element.module
    }
