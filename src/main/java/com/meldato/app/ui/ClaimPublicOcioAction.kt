/*
 * Claims the public leisure room with a password, confirming on the snackbar or passing any
 * exception to showError.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

/** Reclamar la sala pública (con su clave). */
class ClaimPublicOcioAction(
    private val repo:     MessengerRepository,
    private val password: String,
    private val snack:    SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The confirmation shows only once the claim returns without throwing.
        try { repo.claimPublicOcio(password); snack.showSnackbar("Ahora sos anfitrión de la sala pública") }
        catch (e: Exception) { snack.showError(e) }
    }
}
