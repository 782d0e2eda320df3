package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import com.meldato.app.data.MessengerRepository

/**
 * If blocking throws, no confirmation or navigation happens; only the error is shown.
 */
suspend fun blockUserAndPop(
    repository: MessengerRepository,
    userId: String,
    snack: SnackbarHostState,
    nav: NavHostController
) {
    val screen = nav.currentBackStackEntry
    try {
        repository.blockUser(userId)
        snack.showSnackbar("Usuario bloqueado")
        // showSnackbar suspends until dismissed, so popping happens only afterwards. A profile
        // that lost its contact for a moment may have closed itself by then; nothing more is popped.
        if (nav.currentBackStackEntry == screen) nav.popBackStack()
    } catch (e: Exception) {
        snack.showError(e)
    }
}
