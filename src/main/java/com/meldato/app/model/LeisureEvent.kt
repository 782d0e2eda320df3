/*
 * Serializable leisure event state; every field has a default, so a bare instance is disabled and
 * holds no bans.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LeisureEvent(
    val enabled: Boolean = false,
    val url: String = "",
    val title: String = "",
    val admin: Boolean = false,
    val mutedUntil: Long = 0,
    val bans: List<LobbyBan> = emptyList(),
)
