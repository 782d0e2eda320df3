package com.meldato.app.audio

import android.content.Context
import android.media.MediaPlayer
import com.meldato.app.R

/** Sonidos de la app: zumbido, conexión y mensaje entrante. */
class MsnSounds(private val context: Context) {
    // Ids de zumbidos ya sonados: el mismo zumbido llega por push y por tiempo real.
    private val playedNudges = HashSet<String>()

    /** Plays the nudge; false (silent) when this id already played. A null or blank id always plays. */
    fun playNudge(id: String?): Boolean {
        if (!id.isNullOrBlank() && !synchronized(playedNudges) { playedNudges.add(id) }) return false
        play(R.raw.nudge)
        return true
    }

    fun playOnline() = play(R.raw.online)

    fun playMessage() = play(R.raw.message)

    private fun play(res: Int) {
        // Un reproductor por sonido, liberado al terminar.
        MediaPlayer.create(context, res)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
    }
}
