/*
 * Immutable, serializable user profile record; callers must supply id, displayName and
 * personalMessage, while the other fields have defaults, with isDemo defaulting to true.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val displayName: String,
    val personalMessage: String,
    val presence: Presence = Presence.Online,
    val avatarRes: Int? = null,
    val avatarUrl: String? = null,
    val bio: String = "",
    val homeserver: String? = null,
    val isDemo: Boolean = true,
)
