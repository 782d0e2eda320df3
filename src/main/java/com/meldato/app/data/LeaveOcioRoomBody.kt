/*
 * Leaves a leisure room on the server and refreshes the list. If the server call fails, the room
 * is restored and an error is emitted.
 */
package com.meldato.app.data

import com.meldato.app.model.LeisureRoom
import com.meldato.app.model.UiEvent

internal suspend fun MessengerRepository.leaveOcioRoomBody(room: LeisureRoom) {
        try {
            // Rooms marked mine skip the server call.
            if (!room.mine) server.ocioAction("leave", room.code)
        } catch (e: Exception) {
            restoreOcioRoom(room)
            emit(UiEvent.Type.Error, null, e.message ?: "No se pudo salir")
            return
        }
        runCatching { refreshOcioRooms() }
    }
