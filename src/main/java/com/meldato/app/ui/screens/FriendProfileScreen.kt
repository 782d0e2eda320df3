/*
 * Shows a friend's profile in a scrolling column under a top bar with a back button. The column
 * holds the avatar, name, handle, presence, status and description, then actions that depend on
 * whether the contact is blocked. Two pieces of local state drive overlays drawn after the
 * Scaffold: confirm picks the confirmation dialog, and showPhoto opens a full-screen view of the
 * remote avatar. Remove and block reach their callbacks only after that dialog is confirmed, while
 * message and unblock call straight through. A private helper lays out each labeled text field.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.meldato.app.model.Contact
import com.meldato.app.ui.components.DisplayPicture
import com.meldato.app.ui.components.PresenceOrb
import com.meldato.app.ui.isLandscape
import com.meldato.app.ui.theme.Msn

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendProfileScreen(
    contact: Contact,
    blocked: Boolean = false,
    onBack: () -> Unit,
    onMessage: () -> Unit,
    onRemove: () -> Unit = {},
    onBlock: () -> Unit = {},
    onUnblock: () -> Unit = {},
) {
    // Held with remember rather than rememberSaveable, so it resets when the activity is
    // recreated, for example on rotation.
    var showPhoto by remember { mutableStateOf(false) }
    // Null means no dialog is shown. The dialog below only checks for equality with "remove", so
    // any other non-null value gets the block texts and callback.
    var confirm by remember { mutableStateOf<String?>(null) } // "remove" | "block"
    Scaffold(
        topBar = { TopAppBar(title = { Text(contact.displayName) },
            navigationIcon = { androidx.compose.material3.IconButton(onClick = onBack) {
                androidx.compose.material3.Icon(Icons.Default.ArrowBack, "Atrás")
            } }) }
    ) { padding ->
        val landscape = isLandscape()
        // Landscape switches the outer padding from 20dp to 12dp, the alignment from centered to
        // start, and the avatar size from 112dp to 72dp.
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(if (landscape) 12.dp else 20.dp),
            horizontalAlignment = if (landscape) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            // Tapping opens the full photo only when avatarUrl is non-blank. Otherwise clickable
            // is disabled, so an avatar that has only a resource image does nothing when tapped.
            DisplayPicture(
                resId = contact.avatarRes, name = contact.displayName,
                presence = contact.presence, size = if (landscape) 72.dp else 112.dp,
                modifier = Modifier.clickable(enabled = !contact.avatarUrl.isNullOrBlank()) { showPhoto = true },
                avatarUrl = contact.avatarUrl,
            )
            Spacer(Modifier.height(14.dp))
            Text(contact.displayName, style = MaterialTheme.typography.headlineSmall)
            // The handle is "@" plus the contact id, so an id of "ana" shows "@ana".
            Text("@${contact.id}", style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PresenceOrb(contact.presence)
                Spacer(Modifier.width(8.dp))
                Text(contact.presence.label, style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(24.dp))
            // ifBlank swaps in a placeholder when the text is empty or only whitespace, so neither
            // field ever renders empty.
            ProfileField("Estado", contact.personalMessage.ifBlank { "Sin estado" })
            Spacer(Modifier.height(12.dp))
            ProfileField("Descripción", contact.bio.ifBlank { "Sin descripción" })
            Spacer(Modifier.height(28.dp))
            // The blocked state comes from the caller, not from the contact. When it is true, only
            // the unblock button appears, and message, remove and block are hidden.
            if (blocked) {
                Text("Bloqueaste a esta persona. No puede escribirte ni mandarte solicitud.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onUnblock, shape = MaterialTheme.shapes.large,
                    colors = ButtonDefaults.buttonColors(containerColor = Msn.Teal),
                    modifier = Modifier.fillMaxWidth()) { Text("Desbloquear") }
            } else {
                Button(onClick = onMessage, shape = MaterialTheme.shapes.large,
                    colors = ButtonDefaults.buttonColors(containerColor = Msn.Teal),
                    modifier = Modifier.fillMaxWidth()) { Text("Enviar mensaje") }
                Spacer(Modifier.height(10.dp))
                // Sets confirm instead of calling onRemove, so removal waits for the dialog.
                OutlinedButton(onClick = { confirm = "remove" }, shape = MaterialTheme.shapes.large,
                    modifier = Modifier.fillMaxWidth()) { Text("Eliminar amigo") }
                Spacer(Modifier.height(10.dp))
                // Sets confirm to "block", and the error-colored text marks the action as
                // destructive.
                OutlinedButton(onClick = { confirm = "block" }, shape = MaterialTheme.shapes.large,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.fillMaxWidth()) { Text("Bloquear") }
            }
        }
    }

    // Drawn outside the Scaffold content, so the dialog overlays the whole screen.
    confirm?.let { action ->
        val remove = action == "remove"
        // Confirming runs the chosen callback and then clears confirm, which closes the dialog.
        // Cancel and an outside dismiss only clear it. The confirm label uses the error color for
        // block and onSurface for remove.
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(if (remove) "Eliminar amigo" else "Bloquear") },
            text = { Text(if (remove) "Se va de tus contactos. Pueden volver a agregarse después."
                else "No va a poder escribirte ni mandarte solicitud. Podés desbloquearlo después.") },
            confirmButton = { TextButton(onClick = {
                if (remove) onRemove() else onBlock(); confirm = null
            }) { Text(if (remove) "Eliminar" else "Bloquear",
                color = if (remove) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancelar") } },
        )
    }

    // Foto de perfil completa (sobre fondo negro)
    if (showPhoto && !contact.avatarUrl.isNullOrBlank()) {
        // Guarded by both the flag and a non-blank URL, so the viewer disappears if the URL turns
        // blank while it is open. usePlatformDefaultWidth = false lets the content span the full
        // screen instead of the default dialog width.
        Dialog(onDismissRequest = { showPhoto = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // ContentScale.Fit keeps the whole image visible against the black background, and a
            // tap anywhere on it closes the viewer.
            AsyncImage(
                model = contact.avatarUrl,
                contentDescription = contact.displayName,
                modifier = Modifier.fillMaxSize().background(Color.Black).clickable { showPhoto = false },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Stacks a teal label above its value, left-aligned across the full width even when the parent
 * column centers its children.
 */
@Composable
private fun ProfileField(label: String, value: String) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = Msn.Teal)
        Spacer(Modifier.height(4.dp))
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
