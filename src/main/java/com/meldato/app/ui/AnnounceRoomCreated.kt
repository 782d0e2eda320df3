/*
 * Returns a suspend block that shows a snackbar with the new room's code.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.meldato.app.model.LeisureRoom
import kotlinx.coroutines.CoroutineScope

internal fun announceRoomCreated(
    snack: SnackbarHostState,
    room: LeisureRoom,
): suspend CoroutineScope.() -> Unit = {
    snack.showSnackbar("Sala creada. Código ${room.code}")
}
