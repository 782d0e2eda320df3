package com.meldato.app.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.meldato.app.MainActivity
import com.meldato.app.MsnApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Servicio de Firebase: registra el token de push y muestra las notificaciones
 * de datos recibidas con la app en segundo plano.
 */
class MsnFirebaseService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        MsnNotifications.ensureChannel(this)
    }

    override fun onNewToken(token: String) {
        val app = application as? MsnApp ?: return
        // Runs off the main thread, and any failure is swallowed, so a token that fails to
        // register is not retried here.
        app.appScope.launch(Dispatchers.IO) { runCatching { app.repo.registerPushToken(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The channels must exist before anything is posted, so they are checked again for every
        // message, not only in onCreate.
        MsnNotifications.ensureChannel(this)
        val d = message.data
        val type = d["type"] ?: "message"
        val app = application as? MsnApp
        val inForeground = app?.inForeground == true

        // Una push es de ocio si lo indica su tipo o su tabla de origen.
        val ocioType = type.contains("ocio", ignoreCase = true)
        val ocioTbl = (d["table"] ?: "").contains("ocio", ignoreCase = true)
        // When the application is not an MsnApp, the preference and mute filters are skipped.
        if (app != null) {
            if ((ocioType || ocioTbl) && !app.repo.notify.ocio) return
            if (type == "nudge" && !app.repo.notify.nudges) return
            // Any type that is neither a nudge nor ocio counts as a message.
            if (type != "nudge" && !(ocioType || ocioTbl) && !app.repo.notify.messages) return
            // Silencio por conversación: no emitir nada para un chat silenciado.
            val silenceId = d["chat_id"]
            if (!silenceId.isNullOrBlank() && app.repo.isChatMuted(silenceId)) return
        }

        // Nudge: sólo se reproduce el sonido con la app en segundo plano, sin notificación visible.
        if (type == "nudge") {
            if (app != null && !inForeground) {
                app.sounds.playNudge(d["id"])
            }
            return
        }

        // Nothing visible is shown while the app is in the foreground.
        if (inForeground) return

        // Las pushes con `notification` las muestra el sistema.
        if (message.notification != null) return
        val title = d["title"] ?: "Murmurapp"
        val body = d["body"] ?: "Nuevo mensaje"
        val chatId = d["chat_id"]
        showNotification(title, body, chatId, nudge = false)
    }

    private fun showNotification(title: String, body: String, chatId: String?, nudge: Boolean) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!chatId.isNullOrBlank()) putExtra("chat_id", chatId)
        }
        // Intents differing only in extras match the same PendingIntent, so the request code keeps
        // one per chat; UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            this, (chatId ?: title).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channel = if (nudge) MsnNotifications.NUDGE_CHANNEL_ID else MsnNotifications.CHANNEL_ID
        val notif = NotificationCompat.Builder(this, channel)
            .setSmallIcon(MsnNotifications.smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .build()
        // Cada nudge entra como notificación nueva con un ID único; los mensajes
        // reemplazan la notificación previa del mismo chat.
        val notifyId = when {
            // The modulo keeps the value at or below Int.MAX_VALUE, so toInt never wraps to a
            // negative ID.
            nudge -> (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
            // Different chats whose hashes collide replace each other's notification.
            chatId != null -> chatId.hashCode()
            else -> (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        }
        nm.notify(notifyId, notif)
    }
}
