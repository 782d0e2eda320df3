/*
 * Forwards a file Uri and an optional reply message to the repository's sendFile for one chat.
 */
package com.meldato.app.ui

import android.net.Uri

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

suspend fun sendFileReply(
    repository: MessengerRepository,
    chatId: String,
    uri: Uri,
    reply: ChatMessage?
) {
    repository.sendFile(chatId, uri, reply)
}
