/*
 * Sends a reaction slug for a message, passing only the message's id to the repository.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

suspend fun reactAction(repository: MessengerRepository, message: ChatMessage, slug: String) {
    repository.react(message.id, slug)
}
