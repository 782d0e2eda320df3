package com.meldato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.meldato.app.data.MessengerRepository

/**
 * "Agregar contacto": manda la solicitud y, solo tras esperar la respuesta,
 * avisa con un mensaje basado en lo que el servidor devolvió.
 */
internal suspend fun submitAddContact(
    repo: MessengerRepository,
    snack: SnackbarHostState,
    addError: MutableState<String?>,
    addValue: MutableState<String>,
    showAdd: MutableState<Boolean>,
) {
    // Clears the previous error so a stale message doesn't stay visible after a retry.
    addError.value = null
    try {
        val outcome = repo.addMatrixContact(addValue.value)
        // The dialog closes and the field clears only after addMatrixContact returns; on an
        // exception both stay as they were, so the user can correct the value and retry.
        showAdd.value = false
        addValue.value = ""
        // El mensaje nace de lo que el servidor confirmó.
        val msg = when (outcome) {
            "accepted", "already" -> "Ahora son amigos"
            "exists" -> "Ya le enviaste una solicitud"
            "ok" -> "Invitación enviada"
            else -> "Solicitud enviada. Cuando acepte, van a ser amigos."
        }
        snack.showSnackbar(msg)
    } catch (e: Exception) {
        addError.value = readableError(e)
    }
}
