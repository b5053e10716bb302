package cn.pribedor.study.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

/**
 * Releases the controller if connected, or cancels the pending connection, when the effect leaves
 * composition.
 */
private class FutureReleaser(private val future: ListenableFuture<MediaController>): DisposableEffectResult {
  override fun dispose() = MediaController.releaseFuture(future)
}
