package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

/**
 * Sends the message's text again to its own chat, without the reply; a failure shows as a
 * snackbar.
 */
suspend fun resendMessage(
    snack: SnackbarHostState,
    repository: MessengerRepository,
    failed: ChatMessage
) {
    try {
        repository.sendText(failed.chatId, failed.body, null)
    } catch (e: Exception) {
        snack.showError(e)
    }
}
