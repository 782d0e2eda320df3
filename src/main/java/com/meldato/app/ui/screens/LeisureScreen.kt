/*
 * Shows the leisure section: either a hub listing the public room and my rooms, or an open room
 * with its live stream and chat. LeisureScreen chooses between the two from activeRoom and
 * publicLobby. It then takes the host flag, title, stream URL and bans from the active room, or
 * from the public event when no room is open. OcioStream drives the app-wide player, LobbyChat
 * shows the messages with per-message moderation menus, and FormDialog and MenuItem are shared
 * helpers. All changes to data go out through callbacks; the local state covers only theater mode,
 * menus, the open dialog and drafts.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldato.app.MsnApp
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.LeisureEvent
import com.meldato.app.model.LeisureRoom
import com.meldato.app.model.LobbyBan
import com.meldato.app.model.OcioChatEmojis
import com.meldato.app.ui.components.AssetEmoji
import com.meldato.app.ui.components.EmoteRow
import com.meldato.app.ui.components.OcioPlayerView
import com.meldato.app.ui.components.PokeBall
import com.meldato.app.ui.components.PokeFrame
import com.meldato.app.ui.components.PokemonText
import com.meldato.app.ui.components.emoteSizeFor
import com.meldato.app.ui.components.standaloneEmotes
import com.meldato.app.ui.readableError
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.murmurFieldColors
import kotlinx.coroutines.launch

/**
 * Ocio: el hub (sala pública y mis salas) o la sala abierta, con su vivo y su chat. El anfitrión
 * (event.admin en la pública, room.mine en la propia) edita la sala y modera el chat.
 */
@Composable
fun LeisureScreen(
    event: LeisureEvent,
    rooms: List<LeisureRoom>,
    activeRoom: LeisureRoom?,
    publicLobby: Boolean,
    myUsername: String,
    lobbyMessages: List<ChatMessage>,
    onSendLobby: (String) -> Unit,
    onWatchLobby: (Boolean) -> Unit,
    onAddFriendLobby: (String) -> Unit,
    myFriends: Set<String>,
    pendingOut: Set<String>,
    onOpenOcioHub: () -> Unit,
    onOpenPublicLobby: () -> Unit,
    onOpenRoom: (String) -> Unit,
    onCreateRoom: suspend (title: String, url: String) -> Unit,
    onJoinRoom: suspend (code: String) -> Unit,
    onUpdateRoom: (title: String, url: String) -> Unit,
    onDeleteOcioMessage: (ChatMessage) -> Unit,
    onLeaveRoom: () -> Unit,
    onCloseRoom: () -> Unit,
    onTheaterChange: (Boolean) -> Unit,
    onUpdatePublic: (title: String, url: String, enabled: Boolean) -> Unit,
    onClaimAdmin: (password: String) -> Unit,
    onBanUser: (username: String, minutes: Int) -> Unit,
    onUnbanUser: (username: String) -> Unit,
    onBlockUser: (username: String) -> Unit,
    lobbyLoading: Boolean,
) {
    // With no room and the public room closed, the hub shows instead, and the early return keeps
    // the rest from composing.
    if (activeRoom == null && !publicLobby) {
        LeisureHub(event, rooms, onOpenPublicLobby, onOpenRoom, onCreateRoom, onJoinRoom)
        return
    }
    // Inside a room, hosting follows room.mine; in the public room it follows event.admin.
    val host = activeRoom?.mine ?: event.admin
    // A blank title falls back to the code or a fixed label. Example: an untitled room with code
    // "AB12" shows "Sala AB12".
    val title = activeRoom?.let { it.title.ifBlank { "Sala ${it.code}" } } ?: event.title.ifBlank { "Sala pública" }
    // The public room streams only while enabled; a room streams whenever it has a URL.
    val url = activeRoom?.url ?: event.url.takeIf { event.enabled }.orEmpty()
    // The list shown in the "Silenciados" dialog, taken from the same source as the host flag.
    val bans: List<LobbyBan> = activeRoom?.bans ?: event.bans
    // Theater mode hides the top bar and the chat and lets the player fill the height; each change
    // is also reported through onTheaterChange.
    var theater by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // "edit", "claim" or "bans" while that dialog shows.
    var dialog by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        // The top bar disappears in theater mode, so the only way back is the player's own toggle.
        if (!theater) Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenOcioHub) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                if (activeRoom != null) Text("Código ${activeRoom.code}", style = MaterialTheme.typography.bodySmall, color = Msn.Teal)
            }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "Opciones") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // MenuItem runs this before the action, so the menu is already closed when a
                    // dialog opens.
                    val close = { menu = false }
                    // Claiming hosting is offered only in the public room and only while not
                    // already admin.
                    if (activeRoom == null && !event.admin) MenuItem("Ser anfitrión", close) { dialog = "claim" }
                    if (host) MenuItem("Editar sala", close) { dialog = "edit" }
                    if (host) MenuItem("Silenciados", close) { dialog = "bans" }
                    if (activeRoom != null) MenuItem("Salir de la sala", close, onLeaveRoom)
                    // Only the owner may close a room; any member may leave it.
                    if (activeRoom?.mine == true) MenuItem("Cerrar sala", close, onCloseRoom)
                }
            }
        }
        // The player is composed only while there is a URL. If the URL goes blank, OcioStream
        // leaves composition and its dispose reports theater off.
        if (url.isNotBlank()) {
            OcioStream(
                url, title, theater,
                onTheater = { theater = it; onTheaterChange(it) },
                onLeave = { onTheaterChange(false) },
                modifier = if (theater) Modifier.weight(1f).fillMaxWidth() else Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            )
        }
        // The chat and its watch effect exist only outside theater mode. Entering theater disposes
        // the effect, which calls onWatchLobby(false), and leaving theater starts watching again.
        if (!theater) {
            // Watches the chat of this public room or room while it shows.
            DisposableEffect(activeRoom?.code) {
                onWatchLobby(true)
                onDispose { onWatchLobby(false) }
            }
            LobbyChat(
                lobbyMessages, lobbyLoading, myUsername, myFriends, pendingOut, host,
                onSendLobby, onAddFriendLobby, onBlockUser, onBanUser, onDeleteOcioMessage,
                Modifier.weight(1f),
            )
        }
    }
    when (dialog) {
        "claim" -> FormDialog("Ser anfitrión", "Reclamar", onDismiss = { dialog = null }, onConfirm = { onClaimAdmin(it[0]) }, "Clave" to "")
        "edit" -> if (activeRoom != null) {
            // Fields are passed in the order title, then link, so it[0] is the title and it[1] the
            // URL, both already trimmed.
            FormDialog("Editar sala", "Guardar", onDismiss = { dialog = null }, onConfirm = { onUpdateRoom(it[0], it[1]) },
                "Título" to activeRoom.title, "Link del vivo" to activeRoom.url)
        } else {
            // This state lives only while the dialog shows, so each opening starts again from
            // event.enabled; the switch's value goes to onUpdatePublic along with the two fields.
            var enabled by remember { mutableStateOf(event.enabled) }
            FormDialog("Editar sala", "Guardar", onDismiss = { dialog = null }, onConfirm = { onUpdatePublic(it[0], it[1], enabled) },
                "Título" to event.title, "Link del vivo" to event.url) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Vivo activo", Modifier.weight(1f))
                    Switch(checked = enabled, onCheckedChange = { enabled = it })
                }
            }
        }
        "bans" -> AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }) { Text("Listo") } },
            title = { Text("Silenciados") },
            text = {
                Column {
                    // An empty list shows only the notice, since forEach then draws nothing.
                    if (bans.isEmpty()) Text("Nadie está silenciado")
                    bans.forEach { ban ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the display name when there is one and the username otherwise;
                            // lifting a ban always goes by username.
                            Text(ban.name.ifBlank { ban.user }, Modifier.weight(1f))
                            TextButton(onClick = { onUnbanUser(ban.user) }) { Text("Levantar") }
                        }
                    }
                }
            },
        )
    }
}

/** Sala pública, mis salas, crear una sala y unirse con un código. */
@Composable
private fun LeisureHub(
    event: LeisureEvent,
    rooms: List<LeisureRoom>,
    onOpenPublicLobby: () -> Unit,
    onOpenRoom: (String) -> Unit,
    onCreateRoom: suspend (String, String) -> Unit,
    onJoinRoom: suspend (String) -> Unit,
) {
    // The scope belongs to the hub's composition; it runs the create and join calls.
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Create and join fail with the server's text, shown under the forms.
    fun attempt(block: suspend () -> Unit) {
        // busy and error are set synchronously, before the launch, so both buttons disable and the
        // old message clears at once. finally re-enables them whether the call succeeds or fails.
        busy = true
        error = null
        scope.launch {
            // readableError turns the exception into the text shown under the forms.
            try { block() } catch (e: Exception) { error = readableError(e) } finally { busy = false }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            PokeFrame(Modifier.fillMaxWidth().clickable(onClick = onOpenPublicLobby)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PokeBall(32.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Sala pública", style = MaterialTheme.typography.titleMedium)
                        // The card says "live" only when the stream is enabled and has a URL;
                        // otherwise it offers the open chat.
                        val live = event.enabled && event.url.isNotBlank()
                        Text(if (live) "En vivo: ${event.title}" else "Chat abierto", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        item { SectionHeader("Mis salas") }
        if (rooms.isEmpty()) item { Text("Todavía no estás en ninguna sala", style = MaterialTheme.typography.bodyMedium) }
        // Keyed by room code, so rows keep their identity when the list changes.
        items(rooms, key = { it.code }) { room ->
            ListItem(
                headlineContent = { Text(room.title.ifBlank { "Sala ${room.code}" }) },
                supportingContent = { Text("Código ${room.code} · ${room.members} en la sala" + if (room.mine) " · tuya" else "") },
                modifier = Modifier.clickable { onOpenRoom(room.code) },
            )
        }
        item { SectionHeader("Nueva sala") }
        item { OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Título") }, singleLine = true, colors = murmurFieldColors()) }
        item { OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Link del vivo") }, singleLine = true, colors = murmurFieldColors()) }
        item {
            // The fields are cleared only after onCreateRoom returns without throwing, so a failed
            // creation keeps what was typed.
            Button(onClick = { attempt { onCreateRoom(title.trim(), url.trim()); title = ""; url = "" } }, enabled = title.isNotBlank() && !busy) {
                Text("Crear")
            }
        }
        item { SectionHeader("Unirme con código") }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Código") }, singleLine = true, colors = murmurFieldColors())
                Spacer(Modifier.width(8.dp))
                // Codes are trimmed and upper-cased before joining. Example: " ab12 " is sent as
                // "AB12".
                Button(onClick = { attempt { onJoinRoom(code.trim().uppercase()); code = "" } }, enabled = code.isNotBlank() && !busy) {
                    Text("Unirme")
                }
            }
        }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
    }
}

/** The shared player's view, its reconnect and error states, and the theater toggle. */
@Composable
private fun OcioStream(
    url: String,
    title: String,
    theater: Boolean,
    onTheater: (Boolean) -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier,
) {
    // The player belongs to the application object; the cast throws if the application class is
    // not MsnApp.
    val ocio = (LocalContext.current.applicationContext as MsnApp).ocio
    val error by ocio.error.collectAsState()
    val reconnecting by ocio.reconnecting.collectAsState()
    // Playback restarts whenever the URL or the title changes.
    LaunchedEffect(url, title) { ocio.play(url, title) }
    // Leaving the stream leaves theater mode too.
    DisposableEffect(Unit) { onDispose { onLeave() } }
    Box(modifier.background(Color.Black)) {
        OcioPlayerView(Modifier.fillMaxSize())
        // The reconnecting overlay and the error overlay are independent, both centred, and can
        // show at the same time.
        if (reconnecting) Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Msn.Teal)
            Spacer(Modifier.width(8.dp))
            Text("Reconectando…", color = Color.White)
        }
        error?.let {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(it, color = Color.White)
                // Retry goes to the player itself; this screen keeps no error state of its own.
                Button(onClick = { ocio.retry() }) { Text("Reintentar") }
            }
        }
        // The toggle sits over the video, so it stays reachable in theater mode after the top bar
        // is gone.
        IconButton(onClick = { onTheater(!theater) }, Modifier.align(Alignment.TopEnd)) {
            Icon(if (theater) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, "Modo cine", tint = Color.White)
        }
    }
}

/** Chat of the public room or room; a tap on a message opens its menu. */
@Composable
private fun LobbyChat(
    messages: List<ChatMessage>,
    loading: Boolean,
    myUsername: String,
    myFriends: Set<String>,
    pendingOut: Set<String>,
    host: Boolean,
    onSend: (String) -> Unit,
    onAddFriend: (String) -> Unit,
    onBlock: (String) -> Unit,
    onBan: (String, Int) -> Unit,
    onDelete: (ChatMessage) -> Unit,
    modifier: Modifier,
) {
    var draft by remember { mutableStateOf("") }
    var emotes by remember { mutableStateOf(false) }
    var menuFor by remember { mutableStateOf<String?>(null) }
    val list = rememberLazyListState()
    // Keyed on the count, so any change in the number of messages, whether added or deleted,
    // scrolls to the last one.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex) }
    Column(modifier.fillMaxWidth()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The spinner shows only while loading with no messages yet; once messages are there,
            // loading shows nothing.
            if (loading && messages.isEmpty()) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Msn.Teal)
            LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(12.dp)) {
                items(messages, key = { it.id }) { msg ->
                    val user = msg.senderUsername
                    // Usernames are compared without regard to case to recognise my own messages.
                    val mine = user.equals(myUsername, ignoreCase = true)
                    Box {
                        // My own messages have a menu only for the host, who may delete them.
                        Column(Modifier.fillMaxWidth().clickable(enabled = !mine || host) { menuFor = msg.id }.padding(vertical = 4.dp)) {
                            Text(msg.senderName, style = MaterialTheme.typography.labelMedium, color = Msn.Teal, fontWeight = FontWeight.Bold)
                            // Remembered per body; a non-null result means the message is only
                            // emotes and is drawn large.
                            val big = remember(msg.body) { standaloneEmotes(msg.body) }
                            if (big != null) EmoteRow(big, emoteSizeFor(big.size)) else PokemonText(msg.body)
                        }
                        // Only one menu is open at a time, the one whose message id matches
                        // menuFor.
                        DropdownMenu(expanded = menuFor == msg.id, onDismissRequest = { menuFor = null }) {
                            val close = { menuFor = null }
                            // No friend request to a friend or to someone already asked.
                            val known = user.lowercase() in myFriends || user.lowercase() in pendingOut
                            // The username is lower-cased before the set lookup, so the sets are
                            // expected to hold lower-case names.
                            if (!mine && !known) MenuItem("Agregar amigo", close) { onAddFriend(user) }
                            if (!mine) MenuItem("Bloquear", close) { onBlock(user) }
                            if (host && !mine) MenuItem("Silenciar 10 min", close) { onBan(user, 10) }
                            // Zero minutes is the ban labelled as permanent.
                            if (host && !mine) MenuItem("Silenciar para siempre", close) { onBan(user, 0) }
                            // The host may delete any message, their own included.
                            if (host) MenuItem("Borrar mensaje", close) { onDelete(msg) }
                        }
                    }
                }
            }
        }
        // The emote strip is toggled by the button below; a tap appends the token to the draft
        // rather than sending it.
        if (emotes) LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(OcioChatEmojis, key = { it.slug }) { e ->
                AssetEmoji(e.file, 32.dp, Modifier.clickable { draft += e.token }, name = e.name)
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { emotes = !emotes }) { Icon(Icons.Default.EmojiEmotions, "Emotes") }
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f),
                placeholder = { Text("Escribí un mensaje") }, maxLines = 3, colors = murmurFieldColors(),
            )
            // Sends the trimmed draft and clears it; the button is disabled while the draft is
            // blank.
            FilledIconButton(
                onClick = { onSend(draft.trim()); draft = "" },
                enabled = draft.isNotBlank(),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Msn.Teal),
            ) { Icon(Icons.AutoMirrored.Filled.Send, "Enviar") }
        }
    }
}

/**
 * close runs before action, so the dropdown is gone even when the action opens a dialog.
 */
@Composable
private fun MenuItem(label: String, close: () -> Unit, action: () -> Unit) =
    DropdownMenuItem(text = { Text(label) }, onClick = { close(); action() })

/** A dialog of text fields ([fields]: label to initial value) with optional [extra] content. */
@Composable
private fun FormDialog(
    title: String,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
    vararg fields: Pair<String, String>,
    extra: @Composable () -> Unit = {},
) {
    // Initial values are read only at first composition, in the same order as fields. The dialog
    // is composed only while it shows, so each opening starts again from the given values.
    var values by remember { mutableStateOf(fields.map { it.second }) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(values.map { it.trim() }); onDismiss() }) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit assigns a new list with the changed index replaced, so the state
                // change triggers a recomposition.
                fields.forEachIndexed { i, (label, _) ->
                    OutlinedTextField(
                        values[i], { v -> values = values.toMutableList().also { it[i] = v } },
                        label = { Text(label) }, singleLine = true, colors = murmurFieldColors(),
                    )
                }
                // Extra content sits below the text fields; the public-room edit dialog uses it
                // for the "Vivo activo" switch.
                extra()
            }
        },
    )
}
