/*
 * Holds one chat message as a serializable value, with optional file, reply and reaction data, and
 * derives from it a sort key and a short preview label.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val chatId: String,
    val fromMe: Boolean,
    val senderName: String,
    val body: String,
    val timestamp: Long,
    val kind: MessageKind = MessageKind.Text,
    val fileUrl: String? = null,
    val fileName: String? = null,
    val fileMime: String? = null,
    val fileSize: Long = 0,
    val deleted: Boolean = false,
    val replyToId: String? = null,
    val replyBody: String? = null,
    val replyName: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val durationMs: Long = 0,
    val senderUsername: String = "",
    val fileEncNonce: String? = null, // nonce if the file is encrypted
    val receivedAt: Long = 0          // 0 = igual a timestamp
) {
    /**
     * Sort key for ordering: the later of timestamp and receivedAt.
     * Messages without receivedAt fall back to timestamp.
     */
    fun sortAt(): Long = maxOf(timestamp, receivedAt)

    /**
     * Branches are checked in order, so deletion wins over kind: a deleted Image yields "Mensaje
     * eliminado", not "Foto"; for other kinds a blank preview falls back to "Mensaje".
     */
    fun previewText(): String = when {
        deleted -> "Mensaje eliminado"
        kind == MessageKind.Nudge -> "Zumbido"
        kind == MessageKind.Image -> "Foto"
        kind == MessageKind.Video -> "Video"
        kind == MessageKind.Audio -> "Audio"
        // A missing file name falls back to the generic label.
        kind == MessageKind.File -> fileName ?: "Archivo"
        // System text is cut to its first 80 characters.
        kind == MessageKind.System -> body.take(80)
        else -> emojiPreview(body).ifBlank { "Mensaje" }
    }
}
