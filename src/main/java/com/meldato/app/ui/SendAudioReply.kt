package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage

import java.io.File

/**
 * durationMs (as ChatAudio.stop() gives it) is passed unchecked alongside the recorded file.
 */
suspend fun sendAudioReply(
    repository: MessengerRepository,
    chatId: String,
    file: File,
    durationMs: Long,
    reply: ChatMessage?
) {
    repository.sendAudio(chatId, file, durationMs, reply)
}
