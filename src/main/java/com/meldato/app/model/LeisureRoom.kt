/*
 * Holds one room's data as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

/**
 * Only code is required when decoding; absent keys take the defaults below.
 */
@Serializable
data class LeisureRoom(
    val code: String,
    val title: String = "",
    val url: String = "",
    val owner: String = "",
    val ownerName: String = "",
    val mine: Boolean = false,
    val members: Int = 0,
    val memberNames: List<String> = emptyList(),
    val mutedUntil: Long = 0,
    val bans: List<LobbyBan> = emptyList()
)
