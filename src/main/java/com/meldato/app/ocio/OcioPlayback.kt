/*
 * Holds one ExoPlayer tuned for live streams, together with StateFlows for the current URL, title,
 * dismissal, error text and reconnect status, so the app and the overlay read the same state. The
 * play, retry and dismiss methods change those flows and cancel any pending reconnect before
 * touching the player. playStream builds the media item, taking its MIME type from mimeForStream.
 * A player listener reloads the stream with a growing delay when isRetryableStreamError accepts
 * the error, and resets its count once playback reaches READY. syncOverlay combines these flows
 * with the screen's fullscreen and foreground state to start or stop OcioOverlayService.
 */
package com.meldato.app.ocio

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Shared live playback for the app and the system overlay ([OcioOverlayService]). */
class OcioPlayback(
    private val app: Application,
    private val scope: CoroutineScope,
) {
    /**
     * Built once at construction by createOcioPlayer, so playWhenReady is already true before any
     * media is set.
     */
    val player: ExoPlayer = createPlayer(app)

    private val _url = MutableStateFlow("")
    val url: StateFlow<String> = _url.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _dismissed = MutableStateFlow(false)
    val dismissed: StateFlow<Boolean> = _dismissed.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting.asStateFlow()

    /**
     * With a buffer of one, tryEmit never suspends: one signal can wait for a slow collector, and
     * further emits fail until it is read.
     */
    private val _expand = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val expand: SharedFlow<Unit> = _expand.asSharedFlow()

    /** Bump when foreground player should reattach after overlay pop-in. */
    private val _surfaceGen = MutableStateFlow(0)
    val surfaceGen: StateFlow<Int> = _surfaceGen.asStateFlow()

    /**
     * Counts reconnect attempts since the last READY state, play of a new URL, or manual retry;
     * the listener gives up after 10.
     */
    private var retries = 0
    private var retryJob: Job? = null

    init {
        player.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // Reaching READY means the stream recovered, so the retry budget and any
                    // visible error are cleared.
                    if (playbackState == Player.STATE_READY) {
                        retries = 0
                        _reconnecting.value = false
                        _error.value = null
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (isRetryableStreamError(error) && retries < 10) {
                        retries++
                        _reconnecting.value = true
                        _error.value = null
                        // Cancelling first keeps at most one delayed reconnect pending, even when
                        // errors arrive in quick succession.
                        retryJob?.cancel()
                        retryJob = scope.launch {
                            // Attempt 1 waits 200 ms, attempt 2 waits 700 ms and attempt 3 waits
                            // 1050 ms; from attempt 10 on, 10 × 350 reaches the 3500 ms cap.
                            val delayMs = if (retries <= 1) 200L else (retries * 350L).coerceAtMost(3500L)
                            delay(delayMs)
                            // Any exception from seeking or reloading is swallowed here, so it
                            // does not escape the launched coroutine.
                            runCatching {
                                player.seekToDefaultPosition()
                                // Reloads whatever URL is current when the delay ends, not
                                // necessarily the one that failed.
                                playStream(player, _url.value)
                            }
                        }
                    } else {
                        // Reached for non-retryable errors and for the error after the tenth
                        // attempt; the user must then call retry.
                        _reconnecting.value = false
                        _error.value = "El vivo se cortó. Tocá reintentar."
                    }
                }
            },
        )
    }

    fun bumpSurface() {
        _surfaceGen.value = _surfaceGen.value + 1
    }

    fun requestExpand() {
        _dismissed.value = false
        _expand.tryEmit(Unit)
    }

    fun play(url: String, title: String) {
        val u = url.trim()
        if (u.isEmpty()) return
        _dismissed.value = false
        _title.value = title
        // Example: calling play again with the same URL while the player is buffering only resumes
        // playback and updates the title, without rebuilding the media item.
        if (u == _url.value && player.playbackState != Player.STATE_IDLE) {
            player.playWhenReady = true
            return
        }
        _url.value = u
        _error.value = null
        retries = 0
        // A reconnect still waiting for the old stream would reload this one.
        retryJob?.cancel()
        playStream(player, u)
    }

    fun retry() {
        val u = _url.value
        if (u.isBlank()) return
        // A manual retry restores the full budget of 10 automatic reconnects.
        retries = 0
        _error.value = null
        _reconnecting.value = true
        retryJob?.cancel()
        playStream(player, u)
    }

    fun dismiss() {
        // Set first so that shouldFloat and syncOverlay report false for the rest of this
        // teardown.
        _dismissed.value = true
        retryJob?.cancel()
        player.stop()
        player.clearMediaItems()
        _url.value = ""
        _title.value = ""
        _error.value = null
        _reconnecting.value = false
        OcioOverlayService.stop(app)
    }

    /** True when the global floating overlay should own the video surface. */
    fun shouldFloat(fullscreen: Boolean): Boolean =
        _url.value.isNotBlank() && !_dismissed.value && !fullscreen

    fun syncOverlay(context: Context, fullscreen: Boolean, inForeground: Boolean) {
        // The overlay is wanted when a stream is active and either the screen is not fullscreen or
        // the app is in the background with overlay permission.
        val wantsOverlay =
            shouldFloat(fullscreen) ||
                (_url.value.isNotBlank() && !_dismissed.value && !inForeground && canDrawOverlays(context))
        // Example: in the background and fullscreen, the overlay runs if permission is granted; in
        // the foreground and fullscreen, it never runs.
        val canRun = wantsOverlay && canDrawOverlays(context) &&
            (!inForeground || !fullscreen)
        if (canRun) {
            OcioOverlayService.start(context)
        } else {
            // running is read before stop so that surfaceGen is bumped only when an overlay
            // actually gave up the surface; the 80 ms pause comes before the bump.
            val wasRunning = OcioOverlayService.running
            OcioOverlayService.stop(context)
            if (wasRunning) scope.launch {
                delay(80)
                bumpSurface()
            }
        }
    }

    companion object {
        fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)
    }
}

/**
 * Requests go out with a browser user agent, follow redirects across http and https, and time out
 * after 12 s to connect or 15 s to read.
 */
fun createOcioPlayer(context: Context): ExoPlayer {
    val httpFactory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36",
            )
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(15_000)
            .setKeepPostFor302Redirects(true)
            .setDefaultRequestProperties(mapOf("Accept" to "*/*"))

    val mediaSourceFactory =
        DefaultMediaSourceFactory(httpFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(8))

    return ExoPlayer.Builder(context.applicationContext)
        .setMediaSourceFactory(mediaSourceFactory)
        .setLivePlaybackSpeedControl(
            DefaultLivePlaybackSpeedControl.Builder()
                .setFallbackMaxPlaybackSpeed(1.08f)
                .build(),
        )
        .build()
        .apply {
            playWhenReady = true
        }
}

private fun createPlayer(app: Application): ExoPlayer = createOcioPlayer(app)

fun playStream(player: ExoPlayer, url: String) {
    val clean = url.trim()
    // A blank URL is ignored, leaving the current item and player state unchanged.
    if (clean.isEmpty()) return
    val mime = mimeForStream(clean)
    val uri = Uri.parse(clean)
    val origin =
        if (uri.scheme != null && uri.authority != null) {
            "${uri.scheme}://${uri.authority}"
        } else {
            null
        }
    val item =
        MediaItem.Builder()
            .setUri(uri)
            .setMimeType(mime)
            .apply {
                // Only HLS and DASH items get a live window: they aim to stay 8 s behind the live
                // edge within 3–16 s, adjusting speed between 0.96× and 1.08×.
                when (mime) {
                    MimeTypes.APPLICATION_M3U8, MimeTypes.APPLICATION_MPD ->
                        setLiveConfiguration(
                            MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(8_000L)
                                .setMinOffsetMs(3_000L)
                                .setMaxOffsetMs(16_000L)
                                .setMinPlaybackSpeed(0.96f)
                                .setMaxPlaybackSpeed(1.08f)
                                .build(),
                        )
                }
                // Request metadata carrying the URI is attached only when the URI has both a
                // scheme and an authority.
                if (origin != null) {
                    setRequestMetadata(
                        MediaItem.RequestMetadata.Builder()
                            .setMediaUri(uri)
                            .build(),
                    )
                }
            }
            .build()
    // Passing true resets the position, so the new item replaces the old one and starts from its
    // default position.
    player.setMediaItem(item, true)
    player.prepare()
    player.playWhenReady = true
}

fun mimeForStream(url: String): String {
    // Matching looks at the whole lowercased URL, query included, and the first matching rule
    // wins.
    val u = url.lowercase()
    return when {
        u.contains(".mpd") -> MimeTypes.APPLICATION_MPD
        // Example: "live.m3u8?f=.mp4" contains ".mp4" but also "m3u8", so it falls through to the
        // HLS default.
        u.contains(".mp4") && !u.contains("m3u8") -> MimeTypes.VIDEO_MP4
        u.contains(".webm") -> MimeTypes.VIDEO_WEBM
        u.contains(".mkv") -> MimeTypes.VIDEO_MATROSKA
        u.contains(".ts") && !u.contains("m3u8") -> MimeTypes.VIDEO_MP2T
        else -> MimeTypes.APPLICATION_M3U8
    }
}

fun isRetryableStreamError(error: PlaybackException): Boolean {
    val code = error.errorCode
    if (
        code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ||
        code == PlaybackException.ERROR_CODE_TIMEOUT ||
        code == PlaybackException.ERROR_CODE_UNSPECIFIED
    ) {
        return true
    }
    // In Media3 error codes, the 2000–3999 range covers IO and parsing failures, so network drops
    // and malformed segments both trigger a reconnect.
    return code in 2000..3999
}
