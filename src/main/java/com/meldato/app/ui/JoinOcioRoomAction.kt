package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository

/** Unirse a una sala de ocio por código. */
class JoinOcioRoomAction(private val repo: MessengerRepository) {
    /**
     * Failures propagate to the caller, and no feedback is shown here.
     */
    suspend operator fun invoke(code: String) { repo.joinOcioRoom(code) }
}
