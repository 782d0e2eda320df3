/*
 * Holds the state the app keeps between launches as one kotlinx-serializable value. The fields
 * with defaults let stored data that lacks those keys still decode, with null or an empty map in
 * their place.
 */
package com.meldato.app.data

import com.meldato.app.model.ChatMessage
import com.meldato.app.model.Contact
import com.meldato.app.model.MatrixSession
import com.meldato.app.model.Profile
import kotlinx.serialization.Serializable

@Serializable
internal data class Persisted(
    val signedIn: Boolean,
    val me: Profile,
    val contacts: List<Contact>,
    val messages: List<ChatMessage>,
    val session: MatrixSession? = null,
    val serverToken: String? = null,
    val serverUser: String? = null,
    val serverRefresh: String? = null,
    val serverUserId: String? = null,
    // Per-chat "only show history from now on" cutoff.
    val clearedBefore: Map<String, Long> = emptyMap(),
)
