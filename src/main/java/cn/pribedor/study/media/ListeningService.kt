/*
 * Plays study audio through a media session, with ExoPlayer behind a wrapper that controllers use.
 * For http and https URIs, the loader requires the signed-in server's scheme, host, port and
 * library-files path, and adds a bearer header. A media item whose metadata extras hold "strict" =
 * true turns on strict mode until the "end_strict" command arrives or the item changes. In strict
 * mode the wrapper drops seek, speed, repeat and pause calls, and commands() removes most of these
 * from what each controller is offered. Item transitions and "end_strict" both call
 * updateCommands, so connected controllers keep seeing the current set.
 */
package cn.pribedor.study.media

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import cn.pribedor.study.StudyApplication
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import kotlinx.coroutines.runBlocking

@OptIn(UnstableApi::class)
class ListeningService : MediaSessionService() {
    private var session: MediaSession? = null
    /**
     * Set only by "end_strict" and cleared on every item transition, so ending strict mode lasts
     * for the current item only.
     */
    private var strictEnded = false

    /**
     * False when there is no session, no current item, or no "strict" extra; a missing extras
     * bundle counts as not strict.
     */
    private fun strict(): Boolean {
        val player = session?.player ?: return false
        val strict = player.currentMediaItem?.mediaMetadata?.extras?.getBoolean("strict") == true
        return strict && !strictEnded
    }

    /**
     * Play/pause stays in this set; the wrapper ignores pause calls separately while strict.
     */
    private fun commands(): Player.Commands {
        val builder = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
        if (strict()) {
            builder.removeAll(
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                Player.COMMAND_SEEK_BACK,
                Player.COMMAND_SEEK_FORWARD,
                Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SET_SPEED_AND_PITCH,
                Player.COMMAND_SET_REPEAT_MODE,
            )
        }
        return builder.build()
    }

    /**
     * Any controller is offered "end_strict", but onCustomCommand acts on it only for this
     * process's uid.
     */
    private fun sessionCommands() = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
        .buildUpon()
        .add(SessionCommand("end_strict", Bundle.EMPTY))
        .build()

    /**
     * Controllers get their commands at connect time, and strict() can change later, so each
     * connected one is re-sent both sets here; before the session exists this does nothing.
     */
    private fun updateCommands() {
        val current = session ?: return
        current.connectedControllers.forEach { controller ->
            current.setAvailableCommands(controller, sessionCommands(), commands())
        }
    }

    override fun onCreate() {
        super.onCreate()
        val graph = (application as StudyApplication).graph
        // Remote audio is only loaded from the library files of the signed-in server, with the session token attached.
        val authorized = ResolvingDataSource.Resolver { spec ->
            if (spec.uri.scheme !in listOf("http", "https")) return@Resolver spec
            val repository = graph.repository.value ?: throw IOException("请重新登录")
            val server = Uri.parse(repository.api.session.address)
            if (spec.uri.scheme != server.scheme || spec.uri.host != server.host || spec.uri.port != server.port || spec.uri.path?.startsWith("/v1/library/files/") != true) {
                throw IOException("音频地址无效")
            }
            // Blocks the loading thread until the call returns; an exception from it escapes the
            // resolver and fails the load.
            runBlocking { repository.api.call("/health") }
            // The token is read after the call above, not before it.
            spec.withAdditionalHeaders(mapOf(
                "Authorization" to "Bearer ${repository.api.session.access}",
                "Cache-Control" to "no-store",
            ))
        }
        val source = DefaultDataSource.Factory(this)
        val loader = ResolvingDataSource.Factory(source, authorized)
        // Every media source the player builds loads through the resolver above.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(loader))
            .build()
        // The true flag makes the player manage audio focus itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            true,
        )
        // This acts on the inner player, outside the wrapper's strict checks.
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                (application as StudyApplication).graph.audio(isPlaying)
            }

            // Speed and repeat are set on the inner player because the wrapper would drop them
            // once strict() sees the new item.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                strictEnded = false
                if (mediaItem?.mediaMetadata?.extras?.getBoolean("strict") == true) {
                    player.setPlaybackSpeed(1f)
                    player.repeatMode = Player.REPEAT_MODE_OFF
                }
                updateCommands()
            }
        })
        // Controllers go through this wrapper, which blocks seeking, speed, repeat and pausing while strict mode is active.
        val guarded = object : ForwardingPlayer(player) {
            override fun seekTo(positionMs: Long) {
                if (!strict()) super.seekTo(positionMs)
            }

            override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
                if (!strict()) super.seekTo(mediaItemIndex, positionMs)
            }

            override fun seekBack() {
                if (!strict()) super.seekBack()
            }

            override fun seekForward() {
                if (!strict()) super.seekForward()
            }

            override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
                if (!strict()) super.setPlaybackParameters(playbackParameters)
            }

            override fun setPlaybackSpeed(speed: Float) {
                if (!strict()) super.setPlaybackSpeed(speed)
            }

            override fun setRepeatMode(repeatMode: Int) {
                if (!strict()) super.setRepeatMode(repeatMode)
            }

            override fun play() {
                // In strict mode play is dropped only once playback has ended, so a finished
                // strict item cannot be restarted.
                if (!strict() || player.playbackState != Player.STATE_ENDED) super.play()
            }

            override fun pause() {
                if (!strict()) super.pause()
            }

            override fun setPlayWhenReady(playWhenReady: Boolean) {
                // In strict mode only true passes, and not after the end, so pausing through
                // playWhenReady is blocked as well.
                if (!strict() || (playWhenReady && player.playbackState != Player.STATE_ENDED)) {
                    super.setPlayWhenReady(playWhenReady)
                }
            }
        }
        session = MediaSession.Builder(this, guarded)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(mediaSession: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
                    // Controllers from other uids are rejected unless media3 reports them as
                    // trusted.
                    if (controller.uid != Process.myUid() && !controller.isTrusted) return MediaSession.ConnectionResult.reject()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(mediaSession)
                        .setAvailableSessionCommands(sessionCommands())
                        .setAvailablePlayerCommands(commands())
                        .build()
                }

                override fun onCustomCommand(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> {
                    // Pauses the inner player directly after clearing strict mode; any other
                    // command or caller gets permission denied.
                    if (command.customAction == "end_strict" && controller.uid == Process.myUid()) {
                        strictEnded = true
                        updateCommands()
                        player.pause()
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                    return Futures.immediateFuture(SessionResult(SessionError.ERROR_PERMISSION_DENIED))
                }
            })
            .build()
    }

    /**
     * Every controller gets the same session; after onDestroy this is null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // When the task is swiped away, the service keeps running only while audio is playing.
        if (player == null || !player.isPlaying) stopSelf()
    }

    override fun onDestroy() {
        (application as StudyApplication).graph.audio(false)
        // The player is released first, then the session that wraps it.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
