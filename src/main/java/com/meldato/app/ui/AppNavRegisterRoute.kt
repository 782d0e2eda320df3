/*
 * Connects the registration screen to navigation. It reads the busy and error states and passes
 * RegisterScreen callbacks to go back, to register through the repository with Online presence,
 * and to switch to login. Each callback is remembered against nav or repo, so recompositions reuse
 * it until that key changes.
 */
package com.meldato.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.Presence
import com.meldato.app.ui.screens.RegisterScreen

@Composable
internal fun AppNavRegisterRoute(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    nav: NavHostController,
    repo: MessengerRepository,
    busy: State<Boolean>,
    error: State<String?>,
) {
    // Reading through the delegate makes this composable recompose when the state changes.
    val isBusy by busy
    val message by error
    val popBack = remember(nav) { { nav.popBackStack(); Unit } }
    val register = remember<suspend (String, String, String) -> Unit>(repo) {
        // Typed on its own: the compiler does not carry the suspend type into a nested lambda.
        val call: suspend (String, String, String) -> Unit = { user: String, password: String, name: String ->
            repo.registerServer(user, password, name, Presence.Online)
            Unit
        }
        call
    }
    val toLogin = remember(nav) {
        {
            nav.navigate("login") {
                // Pops everything above welcome but keeps welcome, so login sits directly on top
                // of it.
                popUpTo("welcome") { inclusive = false }
            }
            Unit
        }
    }
    RegisterScreen(
        busy = isBusy,
        error = message,
        onBack = popBack,
        onRegister = register,
        onGoLogin = toLogin,
    )
}
