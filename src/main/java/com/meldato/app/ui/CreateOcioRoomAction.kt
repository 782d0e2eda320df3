/*
 * Creates a leisure room and announces it from a coroutine launched in scope, so invoke need not
 * wait on the snackbar.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.LeisureRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Crear sala de ocio y avisar con un snack en [scope]. */
class CreateOcioRoomAction(
    private val repo:  MessengerRepository,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
) {
    suspend operator fun invoke(title: String, streamUrl: String) {
        // A creation failure propagates to the caller and skips the announcement.
        val room: LeisureRoom = repo.createOcioRoom(title, streamUrl)
        scope.launch(block = announceRoomCreated(snack, room))
    }
}
