/*
 * Defines the base opaque ARGB colors that Msn and Theme.kt reference by name instead of repeating
 * hex literals.
 */
package com.meldato.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Murmur palette tokens. */
object Murmur {
    val Night = Color(0xFF261B45)
    val NightDeep = Color(0xFF1A1233)
    val NightLift = Color(0xFF322456)
    val Wing = Color(0xFF4FD6C8)
    val Gold = Color(0xFFE8C872)
    val Pearl = Color(0xFFF4EFE6)
    val Mist = Color(0xFFC9BFD8)
    val Rose = Color(0xFFE07A7A)
}
