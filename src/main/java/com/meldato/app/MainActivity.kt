package com.meldato.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.meldato.app.ui.AppNav
import com.meldato.app.ui.theme.MessengerTheme

/** La única actividad: muestra AppNav y abre el chat de una notificación tocada. */
class MainActivity : ComponentActivity() {
    private val app get() = application as MsnApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (rotation) keeps its launch intent: the chat was already opened.
        if (savedInstanceState == null) openChat(intent)
        setContent { MessengerTheme { AppNav(app.repo, app.sounds) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openChat(intent)
    }

    // AppNav opens notifyChat once signed in.
    private fun openChat(intent: Intent) {
        intent.getStringExtra("chat_id")?.let { app.repo.openFromNotification(it) }
    }
}
