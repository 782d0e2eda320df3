/*
 * Prepares a chat for display by normalizing its id and making it active. It then fetches a
 * missing contact profile and the latest page, and marks the chat read. A recent incoming nudge is
 * shown again.
 */
package com.meldato.app.data

import com.meldato.app.model.MessageKind
import com.meldato.app.model.UiEvent

internal suspend fun MessengerRepository.ensureChatReadyFor(chatId: String) {
        // Strips spaces and a leading "@", so " @ab " becomes "ab"; blank ids stop here.
        val id = chatId.trim().removePrefix("@")
        if (id.isBlank()) return
        activeChatId = id
        if (contact(id) == null) {
            val profile = runCatching { server.publicProfile(id) }.getOrNull()
            upsertFromUser(profile, id)
        }
        // A failed page fetch is ignored, so read marking still runs.
        runCatching { fetchChatPage(id, null) }
        markRead(id)
        reportRead(id)
        val lastIncoming = _messages.value
            .filter { it.chatId.equals(id, ignoreCase = true) && !it.fromMe }
            .maxByOrNull { it.timestamp }
        // Only a nudge under 30 seconds old is emitted again; one sent 40 s ago is not.
        if (lastIncoming != null && lastIncoming.kind == MessageKind.Nudge &&
            System.currentTimeMillis() - lastIncoming.timestamp < 30_000L
        ) {
            emit(UiEvent.Type.Nudge, id, lastIncoming.id)
        }
    }
