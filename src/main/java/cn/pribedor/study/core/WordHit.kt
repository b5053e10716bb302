package cn.pribedor.study.core

/** A token resolved from a text offset, with the source range it came from. */
data class WordHit(val token: String, val start: Int, val end: Int)
