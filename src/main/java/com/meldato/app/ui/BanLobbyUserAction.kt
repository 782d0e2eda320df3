/*
 * Bans a lobby user through the repository, then shows a snackbar; an exception from either step
 * goes to showError instead.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import kotlinx.coroutines.CoroutineScope

/** Silenciar a [user] por [minutes] (<=0 = permanente). */
class BanLobbyUserAction(
    private val repo:    MessengerRepository,
    private val user:    String,
    private val minutes: Int,
    private val snack:   SnackbarHostState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            repo.banLobbyUser(user, minutes)
            // Zero or negative means permanent: 0 gives the permanent text, 30 gives "Silenciado
            // 30 min".
            val msg = if (minutes <= 0) "Silenciado de forma permanente" else "Silenciado $minutes min"
            snack.showSnackbar(msg)
        } catch (e: Exception) { snack.showError(e) }
    }
}
