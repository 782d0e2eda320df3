/*
 * Blocks a user through the repository and confirms with a snackbar; if an Exception is thrown,
 * the confirmation is skipped and showError reports it.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState

import com.meldato.app.data.MessengerRepository

suspend fun blockUserAction(repository: MessengerRepository, user: String, snack: SnackbarHostState) {
    try {
        repository.blockUser(user)
        snack.showSnackbar("Usuario bloqueado")
    } catch (error: Exception) { snack.showError(error) }
}
