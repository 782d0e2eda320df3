/*
 * Returns a suspend block that declines a friend request. It stays silent on success and shows a
 * snackbar only on failure.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

internal fun declineFriendRequest(
    repo: MessengerRepository,
    user: String,
    snack: SnackbarHostState,
): suspend CoroutineScope.() -> Unit = {
    try {
        repo.declineFriend(user)
    } catch (e: Exception) {
        snack.showError(e)
    }
}
