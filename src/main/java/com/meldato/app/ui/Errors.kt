/*
 * Turns raw error text or a Throwable into a short Spanish message for the user, and shows it in a
 * snackbar. The text is first stripped of tags and unusual characters. Known network, storage and
 * install failures then map to fixed phrases. Any other readable text is shown as it is, and
 * anything else gets a generic retry message.
 */
package com.meldato.app.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * A null message falls back to the class's simple name, so an UnknownHostException without a
 * message still matches "unknownhost" and maps to the no-internet phrase.
 */
fun readableError(e: Throwable): String = readableError(e.message ?: e.javaClass.simpleName)

fun readableError(raw: String?): String {
    // The allowed accented characters are exactly those in the fixed phrases, so a mapped message
    // passed through again stays unchanged. Example: "<b>Read timed out</b>" becomes "Read timed
    // out".
    val cleaned =
        raw.orEmpty()
            .replace(Regex("(?is)<[^>]*>"), " ")
            .replace('\uFFFD', ' ')
            .map { ch -> if (ch != '\n' && ch != ' ' && ch != '\t' && (ch.code in 32..126 || ch in "áéíóúÁÉÍÓÚñÑüÜ¿¡°")) ch else ' ' }
            .joinToString("")
            .replace(Regex(" +"), " ")
            .trim()
            .take(240)
    val lowered = cleaned.lowercase()
    // The first matching branch wins, so "failed to connect ... timed out" yields the no-internet
    // phrase, not the timeout one.
    val mapped =
        when {
            "unable to resolve" in lowered ||
                "unknownhost" in lowered ||
                "no address associated" in lowered ||
                "failed to connect" in lowered -> "No hay internet. Revisá la conexión."

            "timeout" in lowered ||
                "timed out" in lowered -> "Se cortó la conexión. Reintentá."

            "unexpected end" in lowered ||
                "broken pipe" in lowered ||
                "connection reset" in lowered ||
                "software caused connection abort" in lowered -> "La descarga se cortó. Reintentá."

            "enospc" in lowered ||
                "no space" in lowered -> "No hay espacio en el teléfono."

            "fileprovid" in lowered ||
                "failed to find configured root" in lowered ||
                "exposed beyond" in lowered -> "No se pudo abrir el instalador. Tocá Instalar de nuevo."

            "permission" in lowered &&
                "install" in lowered -> "Android no dejó instalar. Dá permiso de instalar apps."

            else -> null
        }
    return when {
        mapped != null -> mapped
        // Text that is blank, or has more than six '?', falls through to the generic message.
        cleaned.isNotBlank() && cleaned.count { it == '?' } <= 6 -> cleaned
        else -> "Algo falló. Reintentá."
    }
}

suspend fun SnackbarHostState.showError(text: String) {
    // The text is cleaned again here, so both overloads end up showing the same result, with a
    // dismiss button and no action.
    showSnackbar(readableError(text).ifBlank { "Algo falló. Reintentá." }, null, true, SnackbarDuration.Long)
}

suspend fun SnackbarHostState.showError(e: Throwable) = showError(readableError(e))
