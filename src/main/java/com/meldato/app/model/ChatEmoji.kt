package com.meldato.app.model

/**
 * Emojis de chat.
 *
 * Token escrito: :slug:
 * Archivo local en assets: emoji/<file>
 */
data class ChatEmoji(
    val slug: String,
    val file: String,
    val name: String
) {
    /**
     * For slug "catjam" this gives ":catjam:", which EmoteTokenRegex matches.
     */
    val token: String get() = ":$slug:"
    val assetPath: String get() = "emoji/$file"
}
