/*
 * Gives context-specific names to Murmur palette colors, so several names resolve to the same
 * value, such as Online, Teal, DialogBlue and GreenMid all being Wing. Only TealDark and Recv
 * carry their own literals.
 */
package com.meldato.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Murmur tokens plus context-shaped aliases. */
object Msn {
    val Teal = Murmur.Wing
    val TealDark = Color(0xFF2A9E94)
    val Online = Murmur.Wing
    val Busy = Murmur.Rose
    val Away = Murmur.Gold
    val Offline = Murmur.Mist
    val NudgeGold = Murmur.Gold
    val Red = Murmur.Rose
    val Yellow = Murmur.Gold
    val Navy = Murmur.NightDeep
    val Ink = Murmur.Pearl
    val Cream = Murmur.Pearl
    val Box = Murmur.NightLift
    /**
     * This literal equals surfaceContainerHighest in the color scheme built in Theme.kt, not any
     * Murmur token.
     */
    val Recv = Color(0xFF443566)
    val DialogBlue = Murmur.Wing
    val GreenMid = Murmur.Wing
    val AeroTop = Murmur.Night
    val AeroMid = Murmur.NightLift
    val AeroBottom = Murmur.NightDeep
}
