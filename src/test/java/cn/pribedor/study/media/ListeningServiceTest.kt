/*
 * Drives ListeningService through a real MediaController under Robolectric. Robolectric creates
 * the service, and its binder is registered with the shadow application so the controller's bind
 * reaches it. The test then reads the session's own player to see what each controller command
 * actually did. An item flagged strict in its metadata extras is played, and the test checks that
 * speed, repeat, pause and seeking are refused. It then sends the end_strict custom command and
 * checks that control comes back.
 */
package cn.pribedor.study.media

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ListeningServiceTest {
    /**
     * Polls up to 1000 times. Each pass runs 10 ms of queued main-looper work and sleeps 10 ms of
     * real time, because the controller and session talk across the looper; after about 10 s the
     * test fails.
     */
    private fun until(condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        error("condition not met")
    }

    @Test
    fun strictItemRefusesControlsUntilEndStrict() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val built = Robolectric.buildService(ListeningService::class.java).create()
        val service = built.get()
        val component = ComponentName(app, ListeningService::class.java)
        // Without this mapping, the controller's bind to the component would not reach the created
        // service and the future would never complete.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        until { future.isDone }
        val controller = future.get()
        // The session's player is read directly, so the asserts see the session's state and not
        // the controller's copy.
        val player = service.sessions.single().player
        // The strict flag travels in the media item's metadata extras.
        val extras = Bundle().apply { putBoolean("strict", true) }
        controller.setMediaItem(MediaItem.Builder().setUri(Uri.parse("asset:///audio/listening-001.wav")).setMediaId("strict").setMediaMetadata(MediaMetadata.Builder().setExtras(extras).build()).build())
        controller.prepare()
        controller.play()
        // Waits until playback has started and the controller no longer offers seeking.
        until { player.playWhenReady && !controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }

        controller.setPlaybackSpeed(2f)
        controller.repeatMode = Player.REPEAT_MODE_ONE
        controller.pause()
        // Gives the three commands 200 ms of looper time to reach the session; the player must
        // still be playing, at speed 1, with repeat off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(player.playWhenReady)
        assertEquals(1f, player.playbackParameters.speed)
        assertEquals(Player.REPEAT_MODE_OFF, player.repeatMode)

        val ended = controller.sendCustomCommand(SessionCommand("end_strict", Bundle.EMPTY), Bundle.EMPTY)
        until { ended.isDone }
        assertEquals(SessionResult.RESULT_SUCCESS, ended.get().resultCode)
        // After end_strict the player is paused, seeking becomes available again and a seek to
        // 1000 ms lands.
        assertFalse(player.playWhenReady)
        until { controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) }
        controller.seekTo(1_000)
        until { player.currentPosition == 1_000L }
        // The controller is released before the service is destroyed.
        controller.release()
        built.destroy()
    }
}
