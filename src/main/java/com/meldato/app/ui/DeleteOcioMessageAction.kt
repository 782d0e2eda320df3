/*
 * Deletes one leisure-room message by its id, then confirms on the snackbar; an exception from
 * either call goes to showError.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage
import kotlinx.coroutines.CoroutineScope

/** Borrar un mensaje de la sala de ocio. */
class DeleteOcioMessageAction(
    private val repo: MessengerRepository,
    private val msg:  ChatMessage,
    private val snack: SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            repo.deleteOcioMessage(msg.id)
            // Reached only when the delete returned without throwing.
            snack.showSnackbar("Mensaje borrado")
        } catch (e: Exception) { snack.showError(e) }
    }
}
