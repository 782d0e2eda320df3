/*
 * Forwards the text, unchecked, and an optional reply message to the repository's sendText.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

suspend fun sendTextReply(
    repository: MessengerRepository,
    chatId: String,
    text: String,
    reply: ChatMessage?
) {
    repository.sendText(chatId, text, reply)
}
