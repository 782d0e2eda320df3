package com.meldato.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** One page of the onboarding tour, optionally tied to a permission. */
internal data class TourPage(
    val title: String,
    val body: String,
    val icon: ImageVector? = null,
    val logo: Boolean = false,
    val perm: TourPerm? = null,
)
