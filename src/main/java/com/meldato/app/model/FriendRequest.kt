/*
 * Serializable record of one friend request; only username and displayName have no default.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val outgoing: Boolean = false,
    val timestamp: Long = 0,
)
