/*
 * Serializable friend record with profile, presence and chat-list state such as unread count, last
 * message, mute and pin; every field except id and displayName has a default.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

/** Un amigo: id es su usuario (se compara sin distinguir mayúsculas). */
@Serializable
data class Contact(
    val id: String,
    val displayName: String,
    val personalMessage: String = "",
    val presence: Presence = Presence.Offline,
    val avatarRes: Int? = null,
    val avatarUrl: String? = null,
    val bio: String = "",
    val statusText: String = "",
    val unread: Int = 0,
    val lastMessage: String? = null,
    val lastTimestamp: Long = 0,
    val muted: Boolean = false,
    val pinned: Boolean = false,
) {
    /**
     * Getter-only properties, so they are left out of equals, copy and serialization.
     */
    val isMuted: Boolean get() = muted
    val isPinned: Boolean get() = pinned
}
