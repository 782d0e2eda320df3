/*
 * Records voice notes to an AAC file in the app cache and plays audio from a URL, holding at most
 * one recorder and one player at a time. start replaces any running recording and sets recorder,
 * file and startedAt together; stop or cancel then clears them. play stops any earlier player
 * first, and its completion and error callbacks release the player before calling onDone.
 * releaseAll tears down both.
 */
package com.meldato.app.ui.screens

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/** Voice-note recording (AAC/m4a via MediaRecorder) + playback (MediaPlayer). One at a time. */
internal class ChatAudio {
    var recorder: MediaRecorder? = null
    var file: File? = null
    var player: MediaPlayer? = null
    var startedAt = 0L

    @Throws(IOException::class)
    fun start(context: Context) {
        // An unfinished earlier recording is stopped and its file deleted, not kept.
        stopRecorderQuiet()
        val out = File(context.cacheDir, "pokechat_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // A setup that throws releases the recorder and deletes its file before passing on.
        try { mr.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(96_000)
            setAudioSamplingRate(44_100)
            setOutputFile(out.absolutePath)
            prepare()
            start()
        } } catch (e: Exception) { mr.release(); out.delete(); throw e }
        recorder = mr; file = out; startedAt = System.currentTimeMillis()
    }

    fun cancel() = stopRecorderQuiet()

    /** Stop, returning (file, durationMs) or null if too short / failed. */
    fun stop(): Pair<File, Long>? {
        val mr = recorder; val out = file
        // Duration is wall-clock time since start; started at 10_000 and stopped at 10_400 gives
        // 400, which the 500 ms check below rejects.
        val dur = System.currentTimeMillis() - startedAt
        recorder = null; file = null
        if (mr == null) return null
        try { mr.stop() }
        catch (e: Exception) { runCatching { mr.reset() }; mr.release(); out?.delete(); return null }
        mr.release()
        // Files under 200 bytes or clips under 500 ms are deleted and give null.
        return if (out != null && out.exists() && out.length() >= 200 && dur >= 500) out to dur
        else { out?.delete(); null }
    }

    fun play(url: String, onDone: () -> Unit) {
        stopPlayer()
        val p = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_MEDIA).build())
            setDataSource(url)
            setOnCompletionListener { stopPlayer(); onDone() }
            setOnErrorListener { _, _, _ -> stopPlayer(); onDone(); true }
            // Playback starts only after asynchronous preparation, so play returns before any
            // audio is heard.
            setOnPreparedListener { it.start() }
            prepareAsync()
        }
        player = p
    }
    /**
     * Each step is guarded so that a player in a bad state is still released.
     */
    fun stopPlayer() { val p = player ?: return; player = null; runCatching { p.stop() }; runCatching { p.reset() }; p.release() }
    fun releaseAll() { stopRecorderQuiet(); stopPlayer() }
    private fun stopRecorderQuiet() { val rec = recorder; recorder = null; rec?.let { runCatching { it.stop() }; it.release() }; file?.delete(); file = null }
}
