/*
 * Saves a message's file through the repository and shows the returned string as a snackbar.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

suspend fun saveFileToSnackbar(
    snack: SnackbarHostState,
    repository: MessengerRepository,
    message: ChatMessage
) {
    try {
        val result = repository.saveFile(message)
        snack.showSnackbar(result)
    } catch (e: Exception) {
        // Exceptions from saving or from the snackbar itself go to showError.
        snack.showError(e)
    }
}
