package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.meldato.app.audio.MsnSounds
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.UiEvent
import kotlinx.coroutines.flow.FlowCollector

/** Eventos en vivo: zumbido, conexión, mensaje entrante y errores. */
internal class NudgeEventCollector(
    private val repo: MessengerRepository,
    private val sounds: MsnSounds,
    private val nudgeChatId: MutableState<String?>,
    private val nudgeToken: MutableLongState,
    private val snack: SnackbarHostState,
) : FlowCollector<UiEvent> {
    /**
     * Each early return drops the event, so it causes no sound, shake or snackbar.
     */
    override suspend fun emit(event: UiEvent) {
        when (event.type) {
            UiEvent.Type.Nudge -> {
                // Con las alertas de zumbido apagadas o un chat muteado
                // ni sacude ni suena.
                if (!repo.notify.nudges) return
                // Events without a chatId skip the mute check.
                if (event.chatId != null && repo.isChatMuted(event.chatId)) return
                val played = sounds.playNudge(event.text)
                // Si playNudge no lo trató como nuevo y el evento trae texto,
                // no se sacude.
                if (!played && !event.text.isNullOrBlank()) return
                // Grupos: sacudimos solo el panel del chat de origen.
                nudgeChatId.value = event.chatId
                // Bumping the counter starts the shake, so repeated nudges from the same chat
                // shake again even though nudgeChatId doesn't change.
                nudgeToken.longValue = nudgeToken.longValue + 1L
            }
            UiEvent.Type.SignedIn -> sounds.playOnline()
            UiEvent.Type.Info -> {
                // Incoming messages pass the same notification and mute gates as nudges, but they
                // only play a sound.
                if (!repo.notify.messages) return
                if (event.chatId != null && repo.isChatMuted(event.chatId)) return
                sounds.playMessage()
            }
            // An error with null text shows nothing.
            UiEvent.Type.Error -> event.text?.let { snack.showError(it) }
        }
    }
}
