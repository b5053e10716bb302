/*
 * Connects a Compose screen to ListeningService through a Media3 MediaController. The controller
 * is built asynchronously, keyed on the current context, and stored in remembered state once the
 * future completes on the main thread. FutureReleaser releases that future when the effect leaves
 * composition or the context changes.
 */
package cn.pribedor.study.ui

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.pribedor.study.media.ListeningService
import com.google.common.util.concurrent.ListenableFuture

private class FutureReleaser(private val future: ListenableFuture<MediaController>): DisposableEffectResult {
  /**
   * A completed future releases its controller, and a pending one is cancelled.
   */
  override fun dispose() = MediaController.releaseFuture(future)
}

/**
 * A controller of ListeningService, null until it has connected.
 */
@Composable
fun rememberMediaController(): MediaController? {
  val context = LocalContext.current
  var controller by remember { mutableStateOf<MediaController?>(null) }
  DisposableEffect(context) {
    val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, ListeningService::class.java))).buildAsync()
    // A failed connection becomes null, so callers keep seeing no controller rather than an
    // exception.
    future.addListener({ controller = runCatching { future.get() }.getOrNull() }, ContextCompat.getMainExecutor(context))
    FutureReleaser(future)
  }
  return controller
}
