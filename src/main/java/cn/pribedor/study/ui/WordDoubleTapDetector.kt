/*
 * Waits for each new press, then follows that pointer until it lifts or disappears from the
 * events, and judges the release. A still, short tap either arms a pending first tap or, when it
 * lands close in time and place to the pending one, fires the callback.
 */
package cn.pribedor.study.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Detects a double tap and reports its position, watching presses on the Initial pass without
 * consuming them. A `-1L` in [lastTime] means there is no pending first tap.
 */
internal class WordDoubleTapDetector(
    private val onDoubleTap: (Offset) -> Unit,
) {
    private var lastTime = -1L
    private var lastPosition = Offset.Zero

    suspend fun AwaitPointerEventScope.invoke() {
        while (true) {
            val down =
                awaitPointerEvent(PointerEventPass.Initial).changes
                    .firstOrNull { it.pressed && !it.previousPressed } ?: continue

            // Set once the pointer leaves the touch slop or a second pointer joins.
            var moved = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // If the tracked pointer drops out of an event, the gesture is abandoned and the
                // pending tap is left as it was.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break

                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop ||
                    event.changes.count { it.pressed } > 1
                ) {
                    // The flag is never reset, so a pointer that drifts back inside the slop still
                    // counts as moved.
                    moved = true
                }

                if (change.pressed) continue

                when {
                    !moved &&
                        change.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis -> {
                        // Example: a first release at 1000 ms and a second at 1200 ms give an
                        // interval of 200, which fires only if it lies within both double-tap
                        // limits.
                        val interval = change.uptimeMillis - lastTime
                        when {
                            lastTime >= 0L &&
                                interval <= viewConfiguration.doubleTapTimeoutMillis &&
                                interval >= viewConfiguration.doubleTapMinTimeMillis &&
                                (change.position - lastPosition).getDistance() <=
                                viewConfiguration.touchSlop * 3f -> {
                                onDoubleTap(change.position)
                                // Clearing the pending tap makes a third tap start a new pair
                                // instead of firing again.
                                lastTime = -1L
                            }

                            else -> {
                                lastTime = change.uptimeMillis
                                lastPosition = change.position
                            }
                        }
                    }

                    else -> {
                        // A drag, a second pointer or a long hold cancels any pending first tap.
                        lastTime = -1L
                    }
                }
                break
            }
        }
    }
}
