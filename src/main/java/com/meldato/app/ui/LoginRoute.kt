/*
 * Shows the login screen with the current busy and error values, signs in through the repository,
 * and handles going back or on to registration.
 */
package com.meldato.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.data.MessengerRepository
import com.meldato.app.ui.screens.LoginScreen

@Composable
internal fun LoginRoute(
    nav: NavHostController,
    repo: MessengerRepository,
    busy: State<Boolean>,
    error: State<String?>,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Reading .value here makes the screen redraw when either state changes. Going to register
    // first pops back to welcome but keeps it, so back from register lands there.
    LoginScreen(
        busy = busy.value,
        error = error.value,
        onBack = { nav.popBackStack() },
        onLogin = { user, pass -> signIn(repo, user, pass) },
        onGoRegister = {
            nav.navigate("register") { popUpTo("welcome") { inclusive = false } }
        },
    )
}
