/*
 * Builds a Jetpack Compose profile editor. ProfileScreen keeps editable drafts of name, personal
 * message and bio, which start from the Profile and are refreshed from it only while no local edit
 * is pending. Header shows the picture, the presence menu and a copyable username. ProfileFields
 * gets the drafts and edit callbacks from ProfileScreen and shows the text fields, save, invite,
 * notification switches and sign-out. Saving clears the dirty flag, trims the drafts and passes
 * them to onSave, after which a short "Guardado" label appears. Portrait stacks the header above
 * the fields, and landscape puts them side by side.
 */
package com.meldato.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meldato.app.data.NotifyPrefs
import com.meldato.app.model.Presence
import com.meldato.app.model.Profile
import com.meldato.app.ui.isLandscape
import com.meldato.app.ui.components.DisplayPicture
import com.meldato.app.ui.components.PresenceOrb
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.murmurFieldColors
import kotlinx.coroutines.delay

/** "Mi perfil": foto de perfil, nombre, estado, mensaje personal y bio. */
@Composable
fun ProfileScreen(
    me: Profile,
    onPresence: (Presence) -> Unit,
    onDisplayName: (String) -> Unit,
    onPersonalMessage: (String) -> Unit,
    onBio: (String) -> Unit,
    // Guarda nombre + mensaje personal + bio juntos.
    onSave: (displayName: String, personalMessage: String, bio: String) -> Unit = { n, s, b ->
        onDisplayName(n); onPersonalMessage(s); onBio(b)
    },
    onPickAvatar: () -> Unit,
    onSignOut: () -> Unit,
    notify: NotifyPrefs? = null,
) {
    // Borradores editables: arrancan del perfil.
    var nameText by remember { mutableStateOf(me.displayName) }
    var statusText by remember { mutableStateOf(me.personalMessage) }
    var bioText by remember { mutableStateOf(me.bio) }
    var dirty by remember { mutableStateOf(false) } // hay cambios locales sin guardar
    var saved by remember { mutableStateOf(false) } // feedback de “Guardado” un instante
    // Kept as a State holder rather than a delegated var so the same object can be handed to
    // PresenceMenu as well as read by the DropdownMenu.
    val showStatus = remember { mutableStateOf(false) }
    // El perfil solo reemplaza los borradores mientras no haya cambios locales.
    LaunchedEffect(me.displayName, me.personalMessage, me.bio) {
        // The effect reruns when any of the three profile values changes. While dirty is true, the
        // drafts are kept, so an incoming profile update does not overwrite text the user is
        // typing.
        if (!dirty) {
            nameText = me.displayName
            statusText = me.personalMessage
            bioText = me.bio
        }
    }
    // Aviso de que quedó guardado; se atenúa solo a los ~1.6 s.
    LaunchedEffect(saved) { if (saved) { delay(1600); saved = false } }
    // Read on each composition; it picks the avatar size, padding, alignment and whether the
    // header sits beside or above the fields.
    val landscape = isLandscape()

    // Cabecera común (foto, nombre, estado, usuario): columna vertical en retrato,
    // columna a la izquierda en horizontal.
    @Composable fun Header() {
        val ctx = LocalContext.current
        // 72 dp in landscape, 96 dp in portrait; tapping the picture calls the same onPickAvatar
        // as the button below it.
        DisplayPicture(me.avatarRes, me.displayName, me.presence, if (landscape) 72.dp else 96.dp,
            Modifier.clickable(onClick = onPickAvatar), avatarUrl = me.avatarUrl)
        // Botón explícito para cambiar la foto (también se abre al tocar la foto).
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onPickAvatar) { avatarButtonContent() }
        Spacer(Modifier.height(6.dp))
        // Tocar tu estado abre el menú de presencias.
        Box(contentAlignment = Alignment.TopStart) {
            // Tapping the presence row sets the flag that expands the DropdownMenu anchored in the
            // same Box.
            Row(Modifier.clickable { showStatus.value = true }, verticalAlignment = Alignment.CenterVertically) {
                PresenceOrb(me.presence)
                Spacer(Modifier.width(8.dp))
                Text(me.presence.label, style = MaterialTheme.typography.bodyLarge)
            }
            // Dismissing the menu resets the shared flag, so the next tap opens it again.
            DropdownMenu(expanded = showStatus.value, onDismissRequest = { showStatus.value = false }) {
                PresenceMenu(onPresence, showStatus)
            }
        }
        // El usuario se puede copiar al portapapeles.
        val onCopy = remember(ctx, me) { { copyUsername(ctx, me.id) } }
        // onCopy is remembered against ctx and me, so a changed profile yields a fresh lambda that
        // copies the current id.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("@${me.id}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = onCopy) { copyIconContent() }
        }
    }
    // Editar nombre, mensaje personal y bio (borradores), guardar, invitar y salir.
    val canSave = dirty || nameText != me.displayName || statusText != me.personalMessage ||
        bioText != me.bio
    // Each edit sets dirty even if the text ends up equal to the stored value, so Save stays
    // enabled until the next commit.
    val onNameEdit: (String) -> Unit = { nameText = it; dirty = true }
    val onStatusEdit: (String) -> Unit = { statusText = it; dirty = true }
    val onBioEdit: (String) -> Unit = { bioText = it; dirty = true }
    // The drafts are delegated state, so the lambda reads their current values at click time and
    // remembering it only on onSave still sends the latest text. dirty is cleared first, so the
    // next profile emission replaces the drafts. For example, "  Ana " is saved and shown as
    // "Ana".
    val onCommit = remember(onSave) {
        { dirty = false; saved = true; onSave(nameText.trim(), statusText.trim(), bioText.trim()) }
    }

    // The whole screen scrolls vertically, which keeps the fields reachable in landscape or with
    // the keyboard open.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (landscape) 12.dp else 20.dp),
        horizontalAlignment = if (landscape) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        if (landscape) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The header gets a fixed 200 dp column, and weight(1f) gives the fields all
                // remaining width.
                Column(Modifier.width(200.dp), horizontalAlignment = Alignment.CenterHorizontally) { Header() }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    ProfileFields(nameText, onNameEdit, statusText, onStatusEdit, bioText, onBioEdit, canSave, saved, onCommit,
                        onSignOut, me.id, notify)
                }
            }
        } else {
            Header(); Spacer(Modifier.height(20.dp))
            ProfileFields(nameText, onNameEdit, statusText, onStatusEdit, bioText, onBioEdit, canSave, saved, onCommit,
                onSignOut, me.id, notify)
        }
    }
}

/**
 * Stateless for the text fields: every value and change handler comes from the caller, which owns
 * the drafts.
 */
@Composable
private fun ProfileFields(
    name: String, onName: (String) -> Unit,
    status: String, onStatus: (String) -> Unit,
    bio: String, onBioChange: (String) -> Unit,
    canSave: Boolean, saved: Boolean, onCommit: () -> Unit,
    onSignOut: () -> Unit, username: String, notify: NotifyPrefs?,
) {
    OutlinedTextField(name, onName, Modifier.fillMaxWidth(), label = { nameFieldLabel() },
        singleLine = true, shape = MaterialTheme.shapes.medium, colors = murmurFieldColors())
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(status, onStatus, Modifier.fillMaxWidth(), label = { statusFieldLabel() },
        singleLine = true, shape = MaterialTheme.shapes.medium, colors = murmurFieldColors())
    Spacer(Modifier.height(12.dp))
    // Bio en varias líneas.
    OutlinedTextField(bio, onBioChange, Modifier.fillMaxWidth(), label = { bioFieldLabel() },
        singleLine = false, minLines = 2, shape = MaterialTheme.shapes.medium, colors = murmurFieldColors())
    // Guardar queda deshabilitado hasta que hay algo que guardar y muestra
    // "Guardado" un instante tras guardar.
    Spacer(Modifier.height(16.dp))
    // canSave is true when dirty or any draft differs from the profile. For example, a stored name
    // "Ana" with draft "Anna" enables the button even before any dirty flag. The label reads
    // "Guardado" while saved is true, about 1.6 s.
    Button(onClick = onCommit, modifier = Modifier.fillMaxWidth(), enabled = canSave,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(containerColor = Msn.Teal)) { Text(if (saved) "Guardado" else "Guardar") }
    Spacer(Modifier.height(12.dp))
    // Para invitar a encontrarte: comparte tu usuario.
    val ctx = LocalContext.current
    // Remembered against ctx and username, so the invite always carries the current username.
    val onShare = remember(ctx, username) { { shareInvite(ctx, username) } }
    OutlinedButton(onClick = onShare, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) { inviteButtonContent() }
    // Preferencias de notificación, solo si se reciben.
    if (notify != null) {
        Spacer(Modifier.height(20.dp))
        Text("Notificaciones", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // These local copies are seeded from notify on first composition and make each Switch
        // redraw when toggled.
        var nMsg by remember { mutableStateOf(notify.messages) }
        var nNudge by remember { mutableStateOf(notify.nudges) }
        var nOcio by remember { mutableStateOf(notify.ocio) }
        // Each toggle updates the local state for the UI and writes the same value through to
        // notify.
        val onMsg = remember(notify) { { on: Boolean -> nMsg = on; notify.messages = on } }
        NotifySwitch("Mensajes", nMsg, onMsg)
        val onNudge = remember(notify) { { on: Boolean -> nNudge = on; notify.nudges = on } }
        NotifySwitch("Zumbidos", nNudge, onNudge)
        val onOcio = remember(notify) { { on: Boolean -> nOcio = on; notify.ocio = on } }
        NotifySwitch("Ocio", nOcio, onOcio)
    }
    Spacer(Modifier.height(12.dp))
    TextButton(onClick = onSignOut) { signOutButtonContent() }
    Spacer(Modifier.height(16.dp))
    // The version label is a fixed string.
    Text("Murmurapp 1.0.19", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall)
}

/**
 * The label takes the remaining width via weight, pushing the Switch to the row's end. The checked
 * state and handler come from the caller.
 */
@Composable
private fun NotifySwitch(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}

/** Copia el @usuario al portapapeles y confirma con un Toast. */
private fun copyUsername(context: Context, username: String) {
    // The system service is cast to ClipboardManager. The clip label is "usuario", and the copied
    // text includes the leading @.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("usuario", "@$username"))
    Toast.makeText(context, "Copiado @$username", Toast.LENGTH_SHORT).show()
}

/** Comparte tu invitación (usuario). */
private fun shareInvite(context: Context, username: String) {
    // A plain-text ACTION_SEND carrying the invite sentence with the @username.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "Agregame en Murmurapp: @$username")
    }
    // Wrapping the intent in a chooser shows the app picker each time instead of using a
    // remembered default.
    context.startActivity(Intent.createChooser(send, "Invitar"))
}
