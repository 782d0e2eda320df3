/*
 * Renders either the contact list or, when chatsOnly is set, the chat list. Both show a search
 * field over a lazy list built by filtering and sorting the given contacts. The screen keeps only
 * two pieces of its own state, the search text and the contact picked by a long-press, and sends
 * every other action out through callbacks. In chats mode, rows are ordered by pin state and then
 * by recent activity, using each chat's newest entry from messages. In contacts mode, rows are
 * sorted by name, grouped by presenceGroups, and surrounded by friend-request and blocked
 * sections. ContactRow draws every contact row, and formatDay labels its time.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.meldato.app.model.emojiPreview
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.Contact
import com.meldato.app.model.FriendRequest
import com.meldato.app.model.Presence
import com.meldato.app.model.Profile
import com.meldato.app.ui.isLandscape
import com.meldato.app.ui.components.DisplayPicture
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.murmurFieldColors

@Composable
fun ContactListScreen(
    me: Profile,
    contacts: List<Contact>,
    onOpenChat: (String) -> Unit,
    onPresence: (Presence) -> Unit,
    onPersonalMessage: (String) -> Unit,
    onDisplayName: (String) -> Unit,
    onAddContact: () -> Unit,
    onSignOut: () -> Unit,
    chatsOnly: Boolean = false,
    embedded: Boolean = false,
    incoming: List<FriendRequest> = emptyList(),
    outgoing: List<FriendRequest> = emptyList(),
    onAccept: (String) -> Unit = {},
    onDecline: (String) -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
    blocked: List<Contact> = emptyList(),
    onHideChat: (String) -> Unit = {},
    onMuteChat: (String, Boolean) -> Unit = { _, _ -> },
    onPinChat: (String, Boolean) -> Unit = { _, _ -> },
    // Mensajes de los chats: el más reciente de cada uno sirve para la previsualización y el orden.
    messages: List<ChatMessage> = emptyList(),
) {
    // Search text held across recompositions. A blank value lets every contact through the filter
    // below.
    var query by remember { mutableStateOf("") }
    // Contacto elegido con long-press; abre el diálogo de opciones del chat.
    var hideTarget by remember { mutableStateOf<Contact?>(null) }
    // Último mensaje por chat.
    val latestByChat = remember(messages) {
        // Messages with a blank chatId are dropped. Keys are lowercased so that "Ana" and "ana"
        // land in the same chat, and each group keeps the message with the largest sortAt. maxBy
        // cannot throw here because groupBy never produces an empty group. The map is rebuilt only
        // when messages changes.
        messages.filter { it.chatId.isNotBlank() }.groupBy { it.chatId.lowercase() }
            .mapValues { (_, ms) -> ms.maxBy { it.sortAt() } }
    }
    // Sorting happens after filtering. In chats mode, pinned contacts come first (true sorts
    // before false when descending), then contacts are ordered newest first. For example, if A has
    // a latest message at 500 and B has no message but a lastTimestamp of 900, B comes first. If A
    // also had a lastTimestamp of 2000, its message time of 500 would still be used, because a
    // latest message always overrides lastTimestamp. Contacts mode sorts by name without regard to
    // case.
    val filtered =
        contacts.filter {
            // The query is matched case-insensitively against the display name, id or personal
            // message, so any one match keeps the contact.
            val qok = query.isBlank() || it.displayName.contains(query, true) || it.id.contains(query, true) || it.personalMessage.contains(query, true)
            // Lowercasing the id matches the lowercased keys of latestByChat.
            val latest = latestByChat[it.id.lowercase()]
            // In chats mode, a contact is listed only if there is some trace of a conversation: a
            // message in latestByChat, a non-blank lastMessage, or a positive lastTimestamp.
            val hasChat = if (chatsOnly) (latest != null || !it.lastMessage.isNullOrBlank() || it.lastTimestamp > 0L) else true
            qok && hasChat
        }.let { list ->
            if (chatsOnly) list.sortedWith(compareByDescending<Contact> { it.pinned }.thenByDescending { latestByChat[it.id.lowercase()]?.sortAt() ?: it.lastTimestamp })
            else list.sortedBy { it.displayName.lowercase() }
        }

    // The add-contact button exists only in contacts mode.
    Scaffold(
        floatingActionButton = {
            if (!chatsOnly) FloatingActionButton(onClick = onAddContact, shape = CircleShape, containerColor = Msn.Teal, contentColor = MaterialTheme.colorScheme.onPrimary) { Icon(Icons.Default.PersonAdd, "Agregar contacto") }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The field uses less vertical padding in landscape.
            OutlinedTextField(
                value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if(isLandscape())6.dp else 10.dp),
                placeholder = { Text("Buscar") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true, shape = MaterialTheme.shapes.large, colors = murmurFieldColors(focusedBorder = Msn.Teal, unfocusedBorder = MaterialTheme.colorScheme.outlineVariant)
            )

            // The list's bottom padding is 96dp in portrait and 24dp in landscape.
            LazyColumn(contentPadding = PaddingValues(bottom = if (isLandscape()) 24.dp else 96.dp)) {
                // En Chats no se muestran las solicitudes.
                if (!chatsOnly) {
                    if (incoming.isNotEmpty()) {
                        item { SectionHeader("Solicitudes recibidas") }
                        // Keys are prefixed with "in-", "out-" and "b-" so that a username or id
                        // appearing in two sections never gives LazyColumn a duplicate key, which
                        // it does not allow.
                        items(incoming, key = { "in-" + it.username }) {
                            RequestRow(it, onAccept = { onAccept(it.username) }, onDecline = { onDecline(it.username) })
                        }
                    }
                    // Sent requests have no actions and only show their pending state.
                    if (outgoing.isNotEmpty()) {
                        item { SectionHeader("Solicitudes enviadas") }
                        items(outgoing, key = { "out-" + it.username }) { OutgoingRow(it) }
                    }
                }
                // In chats mode, the empty message appears whenever filtered is empty, including
                // when a search matches nothing. In contacts mode, it appears only if there are
                // also no requests and no blocked contacts, so those sections are never shown
                // beneath an empty-state note.
                if (filtered.isEmpty() && (chatsOnly || (incoming.isEmpty() && outgoing.isEmpty() && blocked.isEmpty()))) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (chatsOnly) "Sin chats todavía" else "Aún no tienes contactos", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(8.dp))
                            if (chatsOnly) Text("\"Haz clic en el botón\" lupa y empieza a chatear", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                } else if (chatsOnly) {
                    // Only chat rows get a long-press handler. It stores the contact in
                    // hideTarget, which opens the options dialog.
                    items(filtered, key = { it.id }) { contact ->
                        ContactRow(contact, chatsOnly = true, onClick = { onOpenChat(contact.id) }, onAvatarClick = { onOpenProfile(contact.id) },
                            onLongClick = { hideTarget = contact }, latest = latestByChat[contact.id.lowercase()])
                    }
                } else {
                    // Each presence group gets a header keyed by its title. The four titles are
                    // distinct, so header keys cannot collide.
                    presenceGroups(filtered).forEach { (title, group) ->
                        item(key = "g-$title") { SectionHeader(title) }
                        items(group, key = { it.id }) { contact -> ContactRow(contact, chatsOnly = false, onClick = { onOpenChat(contact.id) }, onAvatarClick = { onOpenProfile(contact.id) }) }
                    }
                }
                // Contactos bloqueados, al final. Tocar abre su perfil.
                if (!chatsOnly && blocked.isNotEmpty()) {
                    item { SectionHeader("Bloqueados") }
                    // A tap on a blocked contact opens the profile rather than a chat.
                    items(blocked, key = { "b-" + it.id }) { contact -> ContactRow(contact, chatsOnly = false, onClick = { onOpenProfile(contact.id) }, onAvatarClick = { onOpenProfile(contact.id) }) }
                }
            }
        }
    }

    // Opciones del chat tras un long-press: fijar, silenciar u ocultar.
    val target = hideTarget
    // Copying hideTarget into a local val lets the compiler smart-cast it to non-null inside the
    // dialog.
    if (target != null) {
        AlertDialog(
            onDismissRequest = { hideTarget = null },
            title = { Text(target.displayName) },
            text = { Text("Se saca de tu lista. ${target.displayName} sigue en Contactos. Si te escriben de nuevo, el chat vuelve a aparecer.") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Each action sends the inverse of the pinned or muted flag captured at the
                    // long-press, then clears hideTarget to close the dialog.
                    TextButton(onClick = { onPinChat(target.id, !target.pinned); hideTarget = null }) { Text(if (target.pinned) "Desfijar" else "Fijar en la parte superior") }
                    TextButton(onClick = { onMuteChat(target.id, !target.muted); hideTarget = null }) { Text(if (target.muted) "Quitar silencio" else "Silenciar notificaciones") }
                    TextButton(onClick = { onHideChat(target.id); hideTarget = null }) { Text("Ocultar chat") }
                }
            },
            dismissButton = { TextButton(onClick = { hideTarget = null }) { Text("Cancelar") } },
        )
    }
}

// Fila de una solicitud de amistad recibida: aceptar / rechazar.
@Composable
private fun RequestRow(req: FriendRequest, onAccept: () -> Unit, onDecline: () -> Unit) {
    // The accept and decline lambdas arrive already bound to this request's username, so the row
    // passes them through unchanged.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first and third arguments are null, so no avatar resource and no presence indicator
        // are given. Only the name and avatarUrl feed the picture.
        DisplayPicture(null, req.displayName, null, size = 48.dp, avatarUrl = req.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(req.displayName, style = MaterialTheme.typography.titleMedium)
            Text("@${req.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onDecline) { Text("Rechazar") }
        // Decline is a plain text button, while accept is the filled button.
        Button(onClick = onAccept, colors = ButtonDefaults.buttonColors(containerColor = Msn.Teal), shape = MaterialTheme.shapes.large) { Text("Aceptar") }
    }
}

// Fila de una solicitud enviada todavía pendiente de respuesta.
@Composable
private fun OutgoingRow(req: FriendRequest) {
    // The layout matches RequestRow but has no buttons, and the handle line is replaced by a
    // pending note.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DisplayPicture(null, req.displayName, null, size = 48.dp, avatarUrl = req.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(req.displayName, style = MaterialTheme.typography.titleMedium)
            Text("Solicitud enviada", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The row uses combinedClickable only when onLongClick is given, because that API needs the
 * experimental opt-in. Otherwise a plain clickable handles taps.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ContactRow(contact: Contact, chatsOnly: Boolean = false, onClick: () -> Unit, onAvatarClick: () -> Unit, onLongClick: (() -> Unit)? = null, latest: ChatMessage? = null) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onLongClick != null) Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick) else Modifier.clickable(onClick = onClick))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tap en la foto → perfil.
        DisplayPicture(contact.avatarRes, contact.displayName, contact.presence, size = 50.dp, modifier = Modifier.clickable(onClick = onAvatarClick), avatarUrl = contact.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the name take the leftover width and end in an ellipsis, so the
                // pin and mute icons stay visible.
                Text(contact.displayName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Pin and mute markers are drawn only in chats mode.
                if (chatsOnly && contact.pinned) { Spacer(Modifier.width(6.dp)); Icon(Icons.Default.PushPin, null, Modifier.size(14.dp), tint = Msn.Teal) }
                if (chatsOnly && contact.muted) { Spacer(Modifier.width(4.dp)); Icon(Icons.Default.VolumeOff, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Chats: último mensaje. Contactos: mensaje personal o, si está vacío, el último mensaje.
            val subtitle = if (chatsOnly) (latest?.previewText() ?: contact.lastMessage ?: "")
            else contact.personalMessage.ifBlank { contact.lastMessage ?: "" }
            // The subtitle in chats mode falls back from the latest message preview to lastMessage
            // and then to empty. An empty or blank subtitle hides the second line entirely, and a
            // shown one goes through emojiPreview first.
            if (subtitle.isNotBlank()) {
                Text(emojiPreview(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Columna derecha: hora (solo en Chats) + contador de no leídos
        Column(horizontalAlignment = Alignment.End) {
            // A time of 0 or less means there is no known activity, so no label is shown.
            val lastAt = latest?.sortAt() ?: contact.lastTimestamp
            if (chatsOnly && lastAt > 0L) {
                Text(formatDay(lastAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // The unread badge appears in both modes whenever the count is positive.
            if (contact.unread > 0) {
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier.clip(CircleShape).background(Color(0xFFE53935)).padding(horizontal = 8.dp, vertical = 3.dp),
                ) { Text(contact.unread.toString(), color = Color.White, style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

// Hora corta si es hoy, "Ayer" si fue ayer, día de la semana si fue en los últimos seis días,
// y fecha corta para mensajes más viejos.
private fun formatDay(ts: Long): String {
    // The calendar uses the default time zone and locale. apply moves the same instance back to
    // midnight, so startToday is the start of the current local day.
    val now = java.util.Calendar.getInstance()
    val startToday = now.apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }.timeInMillis
    // The branches are checked from newest to oldest, so each needs only a lower bound. A
    // timestamp later than now still falls in the first branch and shows a time.
    return when {
        ts >= startToday -> java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ts))
        // This covers the 24 hours before midnight. For example, a timestamp one hour before
        // startToday gives "Ayer".
        ts >= startToday - 86_400_000L -> "Ayer"
        // This covers from six days before midnight up to yesterday's start. For example, a
        // timestamp 3 days before midnight gives the locale's short weekday with its first letter
        // capitalized.
        ts >= startToday - 6 * 86_400_000L -> java.text.SimpleDateFormat("EEE", java.util.Locale.getDefault()).format(java.util.Date(ts)).replaceFirstChar { it.uppercase() }
        else -> java.text.SimpleDateFormat("d MMM", java.util.Locale.getDefault()).format(java.util.Date(ts))
    }
}

/**
 * Groups contacts into four fixed presence sections, in order: online, busy, away, then offline
 * together with invisible. Empty groups are dropped so no header stands alone. filter keeps the
 * caller's alphabetical order inside each group, and a contact matching none of the four
 * predicates appears in no group.
 */
private fun presenceGroups(list: List<Contact>): List<Pair<String, List<Contact>>> {
    val order = listOf(
        "En línea" to { c: Contact -> c.presence == Presence.Online },
        "Ocupado" to { c: Contact -> c.presence == Presence.Busy },
        "Ausente" to { c: Contact -> c.presence == Presence.Away },
        "Desconectado" to { c: Contact -> c.presence == Presence.Offline || c.presence == Presence.Invisible },
    )
    return order.mapNotNull { (title, pred) ->
        val g = list.filter(pred)
        if (g.isEmpty()) null else title to g
    }
}
