/*
 * Returns a suspend block that sends a friend request and turns the repository's status string
 * into a snackbar message.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

internal fun sendFriendRequest(
    repo: MessengerRepository,
    user: String,
    snack: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    try {
        val status = repo.requestFriend(user)
        // Both accepted and already mean friendship. Any other status reads as sent.
        val message = when (status) {
            "accepted" -> "Ahora son amigos"
            "exists" -> "Ya le enviaste solicitud"
            "already" -> "Ahora son amigos"
            else -> "Solicitud enviada"
        }
        snack.showSnackbar(message)
    } catch (e: Exception) {
        snack.showError(e)
    }
}
