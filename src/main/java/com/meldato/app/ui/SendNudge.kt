/*
 * Asks the repository to send a nudge into the given chat.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository

suspend fun sendNudge(
    repository: MessengerRepository,
    chatId: String
) {
    repository.sendNudge(chatId)
}
