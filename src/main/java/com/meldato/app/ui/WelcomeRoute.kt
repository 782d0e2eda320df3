/*
 * Shows the welcome screen and sends its two buttons to the login and register routes.
 */
package com.meldato.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.ui.screens.WelcomeScreen

@Composable
internal fun WelcomeRoute(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Neither navigation pops anything, so welcome stays underneath and back returns here.
    WelcomeScreen(
        onLogin = { nav.navigate("login") },
        onRegister = { nav.navigate("register") },
    )
}
