/*
 * Sends a new title and stream URL for the current leisure room to the repository; success shows
 * no snackbar, while any exception goes to showError.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

/** Editar datos de la sala actual. */
class UpdateOcioRoomAction(
    private val repo:  MessengerRepository,
    private val title: String,
    private val url:   String,
    private val snack: SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try { repo.updateOcioRoom(title, url) } catch (e: Exception) { snack.showError(e) }
    }
}
