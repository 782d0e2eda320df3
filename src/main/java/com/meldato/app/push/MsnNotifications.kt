/*
 * Sets up the two high-importance notification channels, one for messages and one for nudges, that
 * the push service posts to. The service calls ensureChannel on creation and before handling each
 * push, so the function removes one older channel and creates only the channels that are missing.
 */
package com.meldato.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri

import com.meldato.app.R

/** Canales de notificación de mensajes y zumbidos. */
object MsnNotifications {
    const val CHANNEL_ID = "msn_berry_v2"
    const val NUDGE_CHANNEL_ID = "msn_nudge_v2"

    /** Icono de la status bar. */
    val smallIcon: Int = R.drawable.ic_stat_notify

    /** Idempotente: sólo crea los canales que aún no existen. */
    fun ensureChannel(context: Context) {
        // Without a NotificationManager no channel is created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // Borrar el canal legacy v1.
        runCatching { nm.deleteNotificationChannel("msn_berry_v1") }

        // Builds an android.resource URI from the package name and the raw resource ID; both
        // channels use this sound.
        val msgSound = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.obtained_berry)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Android fixes a channel's sound and vibration once it exists, so an existing channel
        // keeps its settings and is skipped.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Mensajes", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Mensajes"
                    enableVibration(true)
                    setSound(msgSound, attrs)
                    setShowBadge(true)
                }
            )
        }

        // Canal de zumbidos.
        if (nm.getNotificationChannel(NUDGE_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(NUDGE_CHANNEL_ID, "Zumbidos", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Zumbidos"
                    enableVibration(true)
                    // Android reads this as alternating off and on durations in milliseconds,
                    // starting with the delay before the first vibration.
                    vibrationPattern = longArrayOf(0, 30, 35, 30, 35, 55, 30, 30, 35, 90)
                    setSound(msgSound, attrs)
                    setShowBadge(true)
                }
            )
        }
    }
}
