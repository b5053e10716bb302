package cn.pribedor.study.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import cn.pribedor.study.StudyGraph
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads a paper page image and lets the reader zoom and pan it, with a retry button on
// failure and a progress indicator while loading.
@Composable
private fun PaperPage(
    id: String,
    name: String,
    graph: StudyGraph,
    actions: UiActions,
) {
    // These states are keyed on id and name, so a new page starts with no bitmap and the zoom
    // reset.
    var bitmap by remember(id, name) {
        mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null)
    }
    var failed by remember(id, name) { mutableStateOf(false) }
    // Each increment changes the effect key and reruns the load.
    var retry by remember { mutableIntStateOf(0) }
    var scale by remember(id, name) { mutableFloatStateOf(1f) }
    var offsetX by remember(id, name) { mutableFloatStateOf(0f) }
    var offsetY by remember(id, name) { mutableFloatStateOf(0f) }
    LaunchedEffect(id, name, retry) {
        // Clearing failed shows the spinner again while a retry runs.
        failed = false
        try {
            bitmap = withContext(Dispatchers.IO) {
                loadPaperBitmap(graph, actions, id, name)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or switching pages stops the
            // load instead of showing the retry button.
            throw error
        } catch (error: Exception) {
            failed = true
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = {
            scale = 1f
            offsetX = 0f
            offsetY = 0f
        }) { Text("重置缩放") }
        bitmap?.let { paperBitmap ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .pointerInput(id, name) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            // Offsets are clamped to half the extra width, so the image edge never
                            // moves inside the box. For example, width 1000 at scale 2 allows
                            // -500..500. At scale 1 both offsets are forced back to 0.
                            val maxX = size.width * (scale - 1f) / 2f
                            offsetX = (offsetX + pan.x).coerceIn(-maxX, maxX)
                            val maxY = size.height * (scale - 1f) / 2f
                            offsetY = (offsetY + pan.y).coerceIn(-maxY, maxY)
                        }
                    },
            ) {
                Image(
                    bitmap = paperBitmap,
                    contentDescription = "原卷页面",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale,
                            scaleY = scale,
                            translationX = offsetX,
                            translationY = offsetY,
                        ),
                    contentScale = ContentScale.Fit,
                )
            }
        } ?: if (failed) {
            TextButton(onClick = { retry += 1 }) { Text("重新加载原卷") }
        } else {
            CircularProgressIndicator()
        }
    }
}
