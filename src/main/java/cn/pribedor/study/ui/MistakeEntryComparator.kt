/*
 * Orders map entries by the summed errors of their mistake lists, largest total first.
 */
package cn.pribedor.study.ui

import cn.pribedor.study.core.Mistake

private class MistakeEntryComparator<T> : Comparator<Map.Entry<T, List<Mistake>>> {
    /**
     * The arguments are swapped to give descending order, and equal sums compare as 0.
     */
    override fun compare(a: Map.Entry<T, List<Mistake>>, b: Map.Entry<T, List<Mistake>>) =
        compareValues(b.value.sumOf { it.errors }, a.value.sumOf { it.errors })
}
