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
    try {
        repository.blockUser(userId)
        snack.showSnackbar("Usuario bloqueado")
        // showSnackbar suspends until dismissed, so popping happens only afterwards.
        nav.popBackStack()
    } catch (e: Exception) {
        snack.showError(e)
    }
}
