/*
 * Serializable ban entry: name and until default to empty and 0.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LobbyBan(val user: String, val name: String = "", val until: Long = 0)
