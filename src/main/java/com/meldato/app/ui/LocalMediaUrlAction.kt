/*
 * Returns the repository's local media URL string for a message; there is no error handling, so
 * failures reach the caller.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

suspend fun localMediaUrlAction(repository: MessengerRepository, message: ChatMessage): String {
    return repository.localMediaUrl(message)
}
