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
    val screen = nav.currentBackStackEntry
    try {
        repository.removeFriend(friendId)
        snack.showSnackbar("Amigo eliminado")
        // showSnackbar suspends until dismissed, so popping happens only afterwards. A profile
        // whose contact is gone may have closed itself by then; nothing more is popped.
        if (nav.currentBackStackEntry == screen) nav.popBackStack()
    } catch (e: Exception) {
        snack.showError(e)
    }
}
