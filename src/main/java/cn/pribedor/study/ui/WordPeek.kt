package cn.pribedor.study.ui

import androidx.compose.ui.geometry.Rect

import cn.pribedor.study.core.Word
import cn.pribedor.study.core.WordHit

/**
 * An open word peek: the hit, where it shows, and its entry, if any.
 */
internal data class WordPeek(val hit: WordHit, val anchor: Rect, val entry: Word?)
