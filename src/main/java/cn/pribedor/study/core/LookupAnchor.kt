/*
 * Four integer edges of a rectangle, given as left, top, right and bottom.
 */
package cn.pribedor.study.core

data class LookupAnchor(val left: Int, val top: Int, val right: Int, val bottom: Int)
