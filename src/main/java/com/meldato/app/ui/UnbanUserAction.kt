/*
 * Calls the repository's unbanLobbyUser for a user and shows a confirmation snackbar on success;
 * any Exception skips the confirmation and goes to showError.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState

import com.meldato.app.data.MessengerRepository

suspend fun unbanUserAction(repository: MessengerRepository, user: String, snack: SnackbarHostState) {
    try {
        repository.unbanLobbyUser(user)
        snack.showSnackbar("Silencio levantado")
    } catch (error: Exception) { snack.showError(error) }
}
