/*
 * Sends the title, URL and enabled flag for the public leisure room to the repository, with no
 * snackbar on success and any exception passed to showError.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

/** Editar la sala pública. */
class UpdatePublicOcioAction(
    private val repo:    MessengerRepository,
    private val title:   String,
    private val url:     String,
    private val enabled: Boolean,
    private val snack:   SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try { repo.updatePublicOcio(title, url, enabled) } catch (e: Exception) { snack.showError(e) }
    }
}
