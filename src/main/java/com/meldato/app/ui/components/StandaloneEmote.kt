package com.meldato.app.ui.components

import com.meldato.app.model.ChatEmoji

/** A standalone emote message: either a Pokémon id or an emoji. */
data class StandaloneEmote(val pokemonId: Int? = null, val emoji: ChatEmoji? = null)
