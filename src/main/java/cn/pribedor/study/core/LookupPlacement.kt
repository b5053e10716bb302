package cn.pribedor.study.core

/** The top-left corner of a placed word popup, in the window's pixels. */
data class LookupPlacement(val x: Int, val y: Int)
