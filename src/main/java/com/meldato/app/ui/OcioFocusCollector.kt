package com.meldato.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** Foco de "Ocio": sube el contador y vuelve a la pantalla "home" si no se
 *  está ya en ella. */
internal class OcioFocusCollector(
    private val nav: NavHostController,
    private val ocioFocusTick: MutableLongState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The counter goes up even when "home" is already showing, so every focus request can be
        // observed.
        ocioFocusTick.longValue = ocioFocusTick.longValue + 1L
        if (nav.currentDestination?.route != "home") {
            nav.navigate("home") { launchSingleTop = true }
        }
    }
}
