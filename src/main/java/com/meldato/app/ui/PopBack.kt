/*
 * Pops the top back-stack destination, with no check of which entry it is.
 */
package com.meldato.app.ui

import androidx.navigation.NavHostController

fun popBack(nav: NavHostController) {
    nav.popBackStack()
}
