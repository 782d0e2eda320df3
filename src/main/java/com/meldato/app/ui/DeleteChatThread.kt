package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository

/**
 * Clears the chat's history and takes it out of the chat list; the contact stays.
 */
fun deleteChatThread(repository: MessengerRepository, chatId: String) {
    repository.clearChat(chatId)
    repository.hideChat(chatId)
}
