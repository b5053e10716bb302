/*
 * Shows reading passages whose marks can be edited through text selection, plus a full-screen
 * dialog for reading them. ReadingParagraph draws the text in a read-only field, with underline or
 * highlight spans built from the normalized marks. When text is selected and the word peek is not
 * showing, a button bar sends an edited mark list to onChange or passes the selected text to
 * onLookup. If a peek handler is present in the composition, a double tap on a word sends the hit
 * to that handler in window coordinates. ReadingFullscreen hides the system bars, wraps its body
 * in WordLookupHost and hands the layout to ReadingFullscreenContent.
 */
package cn.pribedor.study.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.pribedor.study.core.ReadingMark
import cn.pribedor.study.core.editReadingMarks
import cn.pribedor.study.core.normalizeReadingMarks
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun ReadingParagraph(
    id: String,
    text: String,
    marks: List<ReadingMark>,
    textSize: Int,
    onChange: (List<ReadingMark>) -> Unit,
    onLookup: ((String) -> Unit)? = null,
) {
    // The selection is saved keyed by id and text, so it survives recreation and resets to an
    // empty 0..0 range when the paragraph changes. Start may be greater than end when the
    // selection runs backwards.
    var start by rememberSaveable(id, text) { mutableIntStateOf(0) }
    var end by rememberSaveable(id, text) { mutableIntStateOf(0) }
    val selected = start != end
    val peek = LocalWordPeek.current
    val peekVisible = LocalWordPeekVisible.current
    val toolbar = LocalTextToolbar.current
    // Hides the text toolbar whenever the word peek becomes visible, so the two do not overlap.
    // The effect runs again each time peekVisible changes.
    LaunchedEffect(peekVisible) {
        if (peekVisible) toolbar.hide()
    }
    // Keyed on text so a layout from the previous text is dropped. It stays null until the first
    // onTextLayout callback.
    var layout by remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    // Updated on every global positioning pass. It shifts a field-local hit position into window
    // coordinates before the hit reaches the peek handler.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val paint = MaterialTheme.colorScheme.background
    // Treat the theme as dark when the background's channels sum to less than half brightness.
    val dark = paint.red + paint.green + paint.blue < 1.5f
    val annotated = buildAnnotatedString {
        append(text)
        // Marks go through normalizeReadingMarks with the text length before their ranges become
        // span bounds. Any kind other than "underline" is drawn as a highlight.
        normalizeReadingMarks(marks, text.length).forEach { mark ->
            val style = if (mark.kind == "underline") {
                SpanStyle(textDecoration = TextDecoration.Underline)
            } else {
                SpanStyle(background = if (dark) Color(0xFF685820) else Color(0xFFFFE896))
            }
            addStyle(style, mark.start, mark.end)
        }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            id,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
        )
        // The field value is rebuilt from the annotated text and the saved selection on every
        // composition. Because the field is read-only, onValueChange only copies the selection
        // back.
        BasicTextField(
            value = TextFieldValue(annotated, TextRange(start, end)),
            onValueChange = { value ->
                start = value.selection.start
                end = value.selection.end
            },
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { origin = it.positionInWindow() }
                .observeWordDoubleTap(
                    text,
                    enabled = peek != null,
                    onDoubleTap = { point ->
                        val item = layout
                        if (item != null) {
                            // A double tap that comes before the first layout is ignored. The
                            // hit's first part goes to the handler as is, and its second part is
                            // shifted by the field's window origin.
                            textWordHit(text, item, point)?.let { hit ->
                                peek?.invoke(hit.first, hit.second.translate(origin))
                            }
                        }
                    },
                ),
            readOnly = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = textSize.coerceIn(16, 24).sp,
                lineHeight = (textSize.coerceIn(16, 24) * 1.85f).sp,
            ),
            onTextLayout = { layout = it },
        )
        // The bar appears only for a non-empty selection and stays hidden while the peek is
        // showing.
        if (selected && !peekVisible) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                FlowRow(
                    Modifier.padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    listOf(
                        "underline" to "划线",
                        "highlight" to "高亮",
                        "clear" to "清除标记",
                    ).forEach { (kind, label) ->
                        TextButton(
                            onClick = {
                                onChange(editReadingMarks(marks, text.length, start, end, kind))
                                end = start
                            },
                        ) { Text(label) }
                    }
                    if (onLookup != null) {
                        TextButton(
                            onClick = {
                                val left = min(start, end)
                                val right = max(start, end)
                                onLookup(text.substring(left, right).trim())
                            },
                        ) { Text("查词") }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ReadingFullscreen(
    title: String,
    textSize: Int,
    onSize: (Int) -> Unit,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth false lets the dialog fill the screen, and decorFitsSystemWindows
    // false lets the content draw behind the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // Hide the system bars while the dialog is shown and restore them when it leaves.
        DisposableEffect(view) {
            // The window is found only when the view's parent is a DialogWindowProvider. Otherwise
            // the controller is null and the bars are left as they are.
            val window = (view.parent as? DialogWindowProvider)?.window
            val controller = window?.let { WindowCompat.getInsetsController(it, view) }
            // With the bars hidden, a swipe brings them back for a short time instead of exiting
            // immersive mode.
            controller?.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
        }
        // The content is wrapped in WordLookupHost, which is given the LocalWordSource value
        // current at this point.
        WordLookupHost(LocalWordSource.current) {
            ReadingFullscreenContent(title, textSize, onSize, onClose, content)
        }
    }
}

@Composable
internal fun ReadingFullscreenContent(
    title: String,
    textSize: Int,
    onSize: (Int) -> Unit,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Draws the header, the title, the hint and the body. Because the dialog draws edge to edge,
    // the column is padded by the display cutout insets.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.displayCutout),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onClose) { Text("返回") }
                // The size goes up by 2 and wraps back to 18 at 22 or more, so 16 → 18 → 20 → 22 →
                // 18, and 24 → 18. The lambda is rebuilt only when onSize or textSize changes.
                TextButton(onClick = remember(onSize, textSize) {
                    { onSize(if (textSize >= 22) 18 else textSize + 2) }
                }) { Text("字号 $textSize") }
            }
            Text(
                title,
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "选中文字，划线或高亮。",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider()
            // weight(1f) gives the body all the height left under the header, divider and hint.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}
