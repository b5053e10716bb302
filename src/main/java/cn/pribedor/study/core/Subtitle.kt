/*
 * Holds one text cue between start and end; their order is unchecked.
 */
package cn.pribedor.study.core

data class Subtitle(val start: Long, val end: Long, val text: String)
