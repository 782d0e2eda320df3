/*
 * Returns a suspend block for the caller to launch that accepts the friend request and reports the
 * outcome in a snackbar.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

internal fun acceptFriendRequest(
    repo: MessengerRepository,
    user: String,
    snack: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    try {
        repo.acceptFriend(user)
        snack.showSnackbar("Ahora son amigos")
    } catch (e: Exception) {
        // Any Exception from either call above lands here.
        snack.showError(e)
    }
}
