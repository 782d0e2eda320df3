/*
 * Reports whether the current Compose configuration is in landscape orientation, for callers
 * choosing a layout.
 */
package com.meldato.app.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

@Composable
fun isLandscape(): Boolean {
    val configuration = LocalConfiguration.current
    // Portrait and undefined orientations both yield false.
    return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
