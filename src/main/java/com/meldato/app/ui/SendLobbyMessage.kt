/*
 * Returns a suspend block that posts text to the lobby. Failures propagate to whoever launches it.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

internal fun sendLobbyMessage(
    repo: MessengerRepository,
    text: String,
): suspend CoroutineScope.() -> Unit = {
    repo.sendLobby(text)
}
