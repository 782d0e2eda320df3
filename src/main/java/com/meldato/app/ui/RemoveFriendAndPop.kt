package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import com.meldato.app.data.MessengerRepository

/**
 * If removal throws, no confirmation or navigation happens; only the error is shown.
 */
suspend fun removeFriendAndPop(
    repository: MessengerRepository,
    friendId: String,
    snack: SnackbarHostState,
    nav: NavHostController
) {
    try {
        repository.removeFriend(friendId)
        snack.showSnackbar("Amigo eliminado")
        // showSnackbar suspends until dismissed, so popping happens only afterwards.
        nav.popBackStack()
    } catch (e: Exception) {
        snack.showError(e)
    }
}
