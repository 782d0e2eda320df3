package com.meldato.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the onboarding lifecycle observer when the effect leaves composition. */
class OnboardingLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the observer
     * never outlives the screen.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
