package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

import java.io.File

/**
 * durationSeconds is passed unchecked alongside the recorded file.
 */
suspend fun sendAudioReply(
    repository: MessengerRepository,
    chatId: String,
    file: File,
    durationSeconds: Long,
    reply: ChatMessage?
) {
    repository.sendAudio(chatId, file, durationSeconds, reply)
}
