/*
 * Deletes a message through the repository and passes the all flag on unchanged; any failure
 * reaches the caller.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

suspend fun deleteMessageAction(repository: MessengerRepository, message: ChatMessage, all: Boolean) {
    repository.deleteMessage(message, all)
}
