package cn.pribedor.study.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Dismisses the open peek as soon as a pointer goes down, by watching presses on the
 * Initial pass without consuming them.
 */
internal class PeekDismissHandler(private val peekState: MutableState<WordPeek?>) {
    suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            while (true) {
                // The Initial pass sees presses before child elements do, so the peek closes even
                // when a child later consumes the tap.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // Only a fresh press counts; moves and releases leave the peek open.
                val pressed = event.changes.any { change -> change.pressed && !change.previousPressed }
                if (pressed) {
                    peekState.value = null
                }
            }
        }
    }
}
