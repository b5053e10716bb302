/*
 * A module-tagged span; union drops it when end is not after start.
 */
package cn.pribedor.study.core

data class TimeInterval(val start: Long, val end: Long, val module: String)
