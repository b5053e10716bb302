/*
 * Holds one annotated text range with its start, exclusive end and kind.
 */
package cn.pribedor.study.core

data class ReadingMark(
    val start: Int,
    val end: Int,
    val kind: String
)
