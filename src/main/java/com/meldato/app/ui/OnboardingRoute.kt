/*
 * Shows onboarding and, once it finishes, records that it is done and moves to the welcome screen.
 */
package com.meldato.app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.ui.screens.OnboardingScreen
import com.meldato.app.ui.screens.markOnboardingDone

@Composable
internal fun OnboardingRoute(
    context: Context,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    OnboardingScreen {
        markOnboardingDone(context)
        nav.navigate("welcome") {
            // Inclusive also removes onboarding itself from the back stack, so back from welcome
            // cannot return to it.
            popUpTo("onboarding") { inclusive = true }
        }
    }
}
