/*
 * Adds double-tap word lookup to text and shows the result in a popup card. WordLookupHost passes
 * a lookup function, a peek callback and a visibility flag down through composition locals. When
 * text is double-tapped, textWordHit maps the tap to a word and the rectangle it covers on the
 * tapped line. The callback then moves that rectangle into window coordinates before the host
 * stores it. The host's peek state is the only shared state, and it is cleared by a new press,
 * Back, a rotation or font-scale change, popup dismissal, or the card's close button.
 */
package cn.pribedor.study.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import cn.pribedor.study.core.Word
import cn.pribedor.study.core.WordHit
import cn.pribedor.study.core.wordAt
import kotlin.math.roundToInt

// ---------------- Host provider & overlay ----------------

val LocalWordSource = compositionLocalOf<((String) -> Word?)?> { null }
/**
 * Null outside a host, or when the host's lookup is null, so LookupText adds no tap gesture at
 * all.
 */
val LocalWordPeek = compositionLocalOf<((WordHit, Rect) -> Unit)?> { null }
/**
 * Lets descendants know whether a card is currently open; it is false outside a host.
 */
val LocalWordPeekVisible = compositionLocalOf { false }

/**
 * Holds at most one open card. Calling the peek callback replaces the previous card rather than
 * stacking a second one.
 */
@Composable
fun WordLookupHost(
    lookup: ((String) -> Word?)?,
    content: @Composable () -> Unit,
) {
    // Stores the hit, its anchor rectangle in window coordinates, and the entry found at tap time.
    // If lookup changes later, an open card keeps its old entry.
    var peek by remember { mutableStateOf<WordPeek?>(null) }
    // Lets the remembered callback reach the newest lookup without having to be rebuilt each time
    // lookup changes.
    val latestLookup = rememberUpdatedState(lookup)
    val configuration = LocalConfiguration.current
    // The stored anchor was measured under the old layout, so a rotation or font-scale change
    // would leave the card pointing at the wrong place.
    LaunchedEffect(configuration.orientation, configuration.fontScale) {
        peek = null
    }
    // Back is intercepted only while a card is open; otherwise it passes on to other handlers.
    BackHandler(enabled = peek != null) { peek = null }
    // The remember key is the state holder, which stays the same object, so descendants see the
    // same callback across recompositions.
    CompositionLocalProvider(
        LocalWordSource provides lookup,
        LocalWordPeekVisible provides (peek != null),
        LocalWordPeek provides if (lookup == null) null else remember(latestLookup) {
            { hit: WordHit, anchor: Rect ->
                peek = WordPeek(hit, anchor, latestLookup.value?.invoke(hit.token))
            }
        },
    ) {
        // Any new press outside the popup closes it. The card opens only when the
        // second tap of a double tap is released, so that tap doesn't close it.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // Runs once per gesture, so only the first press of each gesture clears the card.
                awaitEachGesture {
                    // The Initial pass reaches this parent before its children. With
                    // requireUnconsumed false, the press still closes the card even if a child
                    // consumes it.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    peek = null
                }
            },
        ) {
            content()
            // Reads the state once, so the position provider and the card work from the same peek.
            val current = peek
            if (current != null) {
                val density = LocalDensity.current
                // The margin and gap are converted to pixels because the position provider works
                // in window pixels.
                val margin = with(density) { 8.dp.roundToPx() }
                val gap = with(density) { 12.dp.roundToPx() }
                // Keyed on the anchor, so the provider is rebuilt when a different word is peeked.
                val positionProvider = remember(current.anchor, margin, gap) {
                    // Below the word if it fits, otherwise above it; kept inside the window margins.
                    object : PopupPositionProvider {
                        override fun calculatePosition(
                            anchorBounds: IntRect,
                            windowSize: IntSize,
                            layoutDirection: LayoutDirection,
                            popupContentSize: IntSize,
                        ): IntOffset {
                            // Positions from the stored word rectangle; anchorBounds is not used.
                            val anchor = current.anchor
                            // The lower bound keeps the coerceIn range valid when the card is
                            // wider than the space inside the margins. For example, with window
                            // 400, popup 300 and margin 21, maxX is 79, so an anchor at left 200
                            // gives x = 79.
                            val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
                            val x = anchor.left.roundToInt().coerceIn(margin, maxX)
                            val below = anchor.bottom.roundToInt() + gap
                            val above = anchor.top.roundToInt() - gap - popupContentSize.height
                            // For example, with window height 800, margin 21, gap 32, popup height
                            // 300, and an anchor from 500 to 540: below is 572, and 572 + 300 =
                            // 872 exceeds 779. Above is 168, which is at least 21, so y = 168. If
                            // neither position fits, the card goes below the word.
                            val y = if (below + popupContentSize.height <= windowSize.height - margin || above < margin) {
                                below
                            } else {
                                above
                            }
                            return IntOffset(x, y)
                        }
                    }
                }
                // Because the popup is not focusable, Back reaches the BackHandler above; outside
                // dismissal also clears peek.
                Popup(
                    popupPositionProvider = positionProvider,
                    onDismissRequest = { peek = null },
                    properties = PopupProperties(
                        focusable = false,
                    ),
                ) {
                    // The card can only clear peek; it never changes the host's other state.
                    WordLookupCard(current.hit.token, current.entry, onClose = { peek = null })
                }
            }
        }
    }
}

/**
 * Shows the tapped token as the title. Fields the entry leaves blank are left out, and a null
 * entry shows a fixed placeholder.
 */
@Composable
fun WordLookupCard(
    token: String,
    entry: Word?,
    onClose: () -> Unit,
) {
    // For example, a 360dp screen gives 336, capped to 300; a 200dp screen gives 176; a 100dp
    // screen gives 76, raised to 120.
    val configuration = LocalConfiguration.current
    // At most 300dp, narrower on small screens, but never below 120dp.
    val cardWidth = (configuration.screenWidthDp - 2 * 12).coerceAtLeast(120).coerceAtMost(300).dp
    Surface(
        modifier = Modifier.widthIn(max = cardWidth),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
    ) {
        // A fixed width here makes the card always exactly cardWidth; widthIn on the Surface only
        // caps it.
        Column(Modifier.width(cardWidth).padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The weight lets a long token wrap instead of pushing the close button off the
                // card.
                Text(
                    token,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f).padding(top = 8.dp),
                )
                // The button keeps a 48dp square touch target.
                IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            if (entry == null) {
                Text(
                    "暂无释义",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The headword line appears only when the entry differs from the token by more
                // than case. For example, "Run" for "run" shows nothing, while "run" for "running"
                // shows it.
                if (!entry.word.equals(token, ignoreCase = true)) {
                    Text(
                        "原形 ${entry.word}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                if (entry.ipa.isNotBlank()) {
                    Text(
                        entry.ipa,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (entry.pos.isNotBlank()) {
                    Text(
                        entry.pos,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                }
                // Long meanings scroll inside a 160dp-high area, so the card's height stays
                // bounded.
                Text(
                    entry.meaning,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(end = 8.dp),
                )
            }
        }
    }
}

// ---------------- Double-tap → word helpers ----------------

fun Modifier.observeWordDoubleTap(
    text: String,
    enabled: Boolean,
    onDoubleTap: (Offset) -> Unit,
): Modifier = if (!enabled) this else pointerInput(text) {
    // pointerInput is keyed on text, so a text change restarts the block with a fresh detector.
    // When enabled is false, the modifier is returned unchanged.
    val detector = WordDoubleTapDetector(onDoubleTap)
    awaitPointerEventScope { with(detector) { invoke() } }
}

/**
 * Returns the word under position, plus its bounds on the tapped line in layout coordinates.
 * Returns null for empty text, for a tap on no word, or for a tap in blank space.
 */
fun textWordHit(text: String, layout: TextLayoutResult, position: Offset): Pair<WordHit, Rect>? {
    if (text.isEmpty()) return null
    // The nearest caret offset can be text.length for a tap after the last character.
    val tappedOffset = layout.getOffsetForPosition(position).coerceIn(0, text.length)
    // The caret offset can land after the tapped character when the tap is on its right half. For
    // example, a tap on the right half of "c" in "cat" returns offset 1, but character 0's box
    // contains the position, so 0 is chosen.
    val selectedOffset = if (
        tappedOffset > 0 && layout.getBoundingBox(tappedOffset - 1).contains(position)
    ) {
        tappedOffset - 1
    } else {
        // Clamping keeps a trailing caret offset on the last character.
        tappedOffset.coerceAtMost(text.lastIndex)
    }
    // The tapped character is not part of a word, so there is nothing to show.
    val hit = wordAt(text, selectedOffset) ?: return null
    val tappedLineBox = layout.getBoundingBox(selectedOffset)
    // Rejects taps past the end of a line or in the space between lines, where the nearest
    // character's box does not contain the position.
    if (!tappedLineBox.contains(position)) return null
    // Keeping only boxes whose top matches the tapped line means a word wrapped across lines is
    // anchored to the part that was tapped.
    val boxes = (hit.start until hit.end)
        .map { layout.getBoundingBox(it) }
        .filter { it.top == tappedLineBox.top }
    val bounds = Rect(
        left = boxes.minOf { it.left },
        top = tappedLineBox.top,
        right = boxes.maxOf { it.right },
        bottom = tappedLineBox.bottom,
    )
    // The bounds are relative to the text layout; LookupText translates them to window
    // coordinates.
    return hit to bounds
}

/**
 * A [Text] that shows a word card on double-tap when the enclosing subtree
 * provides [LocalWordPeek] (i.e. inside [WordLookupHost]). [onSingleTap] fires on
 * single taps while word lookup is available.
 */
@Composable
fun LookupText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    onSingleTap: (() -> Unit)? = null,
) {
    val peek = LocalWordPeek.current
    // Null until the first onTextLayout call, and reset when text changes, so a double tap before
    // layout does nothing.
    var layout by remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    // Updated on every positioning pass, so the translation below uses the current window
    // position.
    var topLeft by remember { mutableStateOf(Offset.Zero) }
    val latestPeek = rememberUpdatedState(peek)
    val latestSingleTap = rememberUpdatedState(onSingleTap)
    // The gesture is keyed on text, and it reads peek and onSingleTap through updated state, so it
    // is not restarted when these values change.
    val gesture = if (peek == null) {
        Modifier
    } else {
        Modifier.pointerInput(text) {
            detectTapGestures(
                onDoubleTap = { offset ->
                    val currentLayout = layout ?: return@detectTapGestures
                    val (hit, bounds) = textWordHit(text, currentLayout, offset) ?: return@detectTapGestures
                    latestPeek.value?.invoke(hit, bounds.translate(topLeft))
                },
                onTap = { latestSingleTap.value?.invoke() },
            )
        }
    }
    // onTextLayout supplies the layout that textWordHit needs to map taps to characters.
    Text(
        text = text,
        style = style,
        color = color,
        modifier = modifier
            .then(gesture)
            .onGloballyPositioned { topLeft = it.positionInWindow() },
        onTextLayout = { layout = it },
    )
}
