package cn.pribedor.study.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

import cn.pribedor.study.core.LookupAnchor
import cn.pribedor.study.core.placeWordPopup

/**
 * Places a word's definition popup beside the peek's anchor, using the window size and the
 * popup's measured size.
 *
 * The bounds of the popup's own anchor layout are ignored; the peek's stored anchor is used instead.
 */
internal class WordPopupPositioner(
    private val peek: WordPeek,
    private val gap: Int,
    private val margin: Int,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The stored anchor uses float edges; toInt truncates, so a left edge of 10.7 becomes 10.
        val anchor =
            LookupAnchor(
                left = peek.anchor.left.toInt(),
                top = peek.anchor.top.toInt(),
                right = peek.anchor.right.toInt(),
                bottom = peek.anchor.bottom.toInt(),
            )
        // The whole window is the container, so gap and margin must be in the same pixel units as
        // windowSize and the popup's measured size.
        val placed =
            placeWordPopup(
                anchor = anchor,
                windowWidth = windowSize.width,
                windowHeight = windowSize.height,
                width = popupContentSize.width,
                height = popupContentSize.height,
                gap = gap,
                margin = margin,
            )
        return IntOffset(placed.x, placed.y)
    }
}
