package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.Presence

/** Inicia sesión en el servidor con la presencia Conectado. */
internal suspend fun signIn(repo: MessengerRepository, user: String, password: String) {
    // user is passed both as the login and as the third argument.
    repo.signInServer(user, password, user, Presence.Online)
}
