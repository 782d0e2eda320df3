/*
 * Renders the in-app update dialog and picks its buttons and body text from caller-owned state: a
 * pending install permission, an active download, a ready file, or idle. The dialog holds no state
 * of its own except scroll position. Every user choice goes back through the callbacks. Release
 * notes are turned into bullet lines by changelogLines before the dialog is built. While a
 * download runs, outside taps and back are ignored and the dismiss row is hidden.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldato.app.model.AppUpdate
import com.meldato.app.ui.theme.Msn

@Composable
fun UpdatePrompt(
    update: AppUpdate,
    progress: Float,
    downloading: Boolean,
    installReady: Boolean = false,
    error: String? = null,
    onLater: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit = {},
    onCopyError: (() -> Unit)? = null,
    onGrantInstall: (() -> Unit)?,
) {
    val changelogLines = changelogLines(update.notes)
    // Mientras baja no se puede cerrar el diálogo tocando afuera o atrás;
    // hay que tocar "Más tarde".
    val rememberedOnDismiss = remember(downloading, onLater) {
        {
            // Keyed on downloading and onLater, so the dismiss lambda is rebuilt whenever either
            // changes and never reads a stale downloading flag.
            if (!downloading) onLater()
        }
    }
    AlertDialog(
        onDismissRequest = rememberedOnDismiss,
        confirmButton = {
            if (onGrantInstall != null) {
                // Android pide un permiso extra antes de dejar instalar.
                TextButton(onClick = onGrantInstall) { Text("Permitir") }
            } else if (downloading) {
                // Reached only when no permission is pending, because onGrantInstall is checked
                // first. The remembered empty onClick keeps the lambda stable across
                // recompositions, and the disabled button never calls it.
                TextButton(onClick = remember { {} }, enabled = false) {
                    Text("Instalando...")
                }
            } else if (installReady) {
                TextButton(onClick = onInstall) { Text("Instalar") }
            } else {
                // Fallback when no permission is pending, nothing is downloading and no file is
                // ready.
                TextButton(onClick = onDownload) { Text("Actualizar ahora") }
            }
        },
        dismissButton = {
            if (!downloading) {
                Row {
                    // El botón de copiar solo aparece si hay error y quien llama sabe copiarlo.
                    if (!error.isNullOrBlank() && onCopyError != null) {
                        TextButton(onClick = onCopyError) { Text("Copiar error") }
                    }
                    TextButton(onClick = onLater) { Text("Más tarde") }
                }
            }
        },
        title = { Text("Nueva versión ${update.versionName}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("Hay una actualización lista para instalar desde la app.")
                Spacer(Modifier.height(12.dp))
                Text(
                    "Qué hay de nuevo",
                    color = Msn.Teal,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(6.dp))
                // weight(1f) lets a long line wrap beside its bullet instead of pushing the bullet
                // aside.
                changelogLines.forEach { line ->
                    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                        Text("•  ", color = Msn.Teal)
                        Text(line, modifier = Modifier.weight(1f))
                    }
                }
                if (onGrantInstall != null) {
                    Spacer(Modifier.height(10.dp))
                    Text("Android tiene que permitir que Murmurapp instale la app. Tocá Permitir y volvé.")
                }
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    // progress <= 0: barra indeterminada.
                    if (progress <= 0f) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        // Clamping means a progress above 1, for example 1.3, draws a full bar
                        // rather than overflowing.
                        LinearProgressIndicator(
                            progress = { progress.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Branches are checked top-down, so 1.0 shows "Listo", 0.995 shows the
                    // completeness check, and 0.02 or less shows "Conectando". Any other value
                    // shows truncated percent, so 0.987 reads "Descargando 98%". A progress of 0
                    // gets the indeterminate bar together with "Conectando".
                    Text(
                        when {
                            // "Listo" solo cuando toda la barra ya avanzó.
                            progress >= 1f -> "Listo. Abriendo el instalador..."
                            progress >= 0.99f -> "Comprobando que el APK esté completo..."
                            progress <= 0.02f -> "Conectando..."
                            else -> "Descargando ${(progress * 100).toInt()}%"
                        },
                    )
                } else if (installReady) {
                    // Shown only when not downloading, because this branch is the else of the
                    // download check.
                    Spacer(Modifier.height(12.dp))
                    Text("El archivo está listo. Si no se abrió el instalador, tocá Instalar.")
                }
                if (!error.isNullOrBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Qué pasó",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Lets the user select and copy the error text by hand, even when no
                    // onCopyError callback is given.
                    SelectionContainer {
                        Text(error)
                    }
                }
            }
        },
    )
}

/**
 * Blank or whitespace-only notes fall back to one generic line. Otherwise each line is trimmed,
 * then every leading run of •, - or * is stripped, then it is trimmed again. For example, "  - Fix
 * crash" becomes "Fix crash". Blank results are dropped, so notes made only of bullet marks yield
 * an empty list with no fallback.
 */
private fun changelogLines(notes: String): List<String> {
    val raw = notes.trim()
    if (raw.isEmpty()) return listOf("Mejoras y correcciones.")
    return raw.lineSequence()
        .map { it.trim().trimStart('•', '-', '*').trim() }
        .filter { it.isNotBlank() }
        .toList()
}
