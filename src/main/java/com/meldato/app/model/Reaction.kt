package com.meldato.app.model

import kotlinx.serialization.Serializable

/** Reacción de un usuario a un mensaje con un emote de ChatEmojis. */
@Serializable
data class Reaction(val slug: String, val user: String)
