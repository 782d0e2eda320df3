/*
 * Fixed Spanish labels and icons for buttons and text fields, plus the items of a presence picker,
 * each as a small composable that fills another composable's content or label slot.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldato.app.model.Presence
import com.meldato.app.ui.components.PresenceOrb

// Contents and labels of ProfileScreen.kt.

@Composable
internal fun avatarButtonContent() = Text("Cambiar foto")

/** Presencias que uno puede elegir; elegir una cierra el menú. */
@Composable
internal fun PresenceMenu(onPresence: (Presence) -> Unit, showStatus: MutableState<Boolean>) {
    // Only these four presences are offered, in this order. The click clears showStatus before
    // calling onPresence, so the menu's visibility flag is already false when the callback runs.
    listOf(Presence.Online, Presence.Busy, Presence.Away, Presence.Invisible).forEach { p ->
        DropdownMenuItem(
            text = { Text(p.label) },
            onClick = { showStatus.value = false; onPresence(p) },
            leadingIcon = { PresenceOrb(p) },
        )
    }
}

/**
 * The content description is the icon's only accessible label, since no text accompanies it.
 */
@Composable
internal fun copyIconContent() = Icon(Icons.Default.ContentCopy, "Copiar usuario")

@Composable
internal fun nameFieldLabel() = Text("Nombre para mostrar")

@Composable
internal fun statusFieldLabel() = Text("Mensaje personal")

@Composable
internal fun bioFieldLabel() = Text("Bio")

@Composable
internal fun inviteButtonContent() {
    // The null description leaves the icon unlabelled for accessibility because the text after it
    // names the action; the 8 dp spacer separates the two when laid side by side.
    Icon(Icons.Default.Share, null)
    Spacer(Modifier.width(8.dp))
    Text("Invitar a un amigo")
}

@Composable
internal fun signOutButtonContent() = Text("Cerrar sesión", color = MaterialTheme.colorScheme.error)
