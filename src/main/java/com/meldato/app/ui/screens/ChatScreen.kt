/*
 * Renders one conversation and sends every user action out through the caller's callbacks, keeping
 * only UI state remembered across recompositions. ChatScreen works out the search hits, the newest
 * server id from the peer, the "seen" row and the oldest server id from `messages`. It then runs
 * effects that report reads, keep the list at the bottom, page older history at the top and shake
 * the screen on a nudge. The input bar's state lives in MutableState holders handed by reference
 * to ChatInputContent, so both read and write the same values. MessageItem draws each row,
 * EmotePicker serves both emote insertion and reactions, and hourOf formats every time shown.
 */
package com.meldato.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.meldato.app.model.ChatEmojis
import com.meldato.app.model.ChatEmojisBySlug
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.Contact
import com.meldato.app.model.MessageKind
import com.meldato.app.model.OutgoingUpload
import com.meldato.app.model.PokemonDex
import com.meldato.app.ui.components.AssetEmoji
import com.meldato.app.ui.components.EmoteRow
import com.meldato.app.ui.components.PokemonEmoji
import com.meldato.app.ui.components.PokemonText
import com.meldato.app.ui.components.emoteSizeFor
import com.meldato.app.ui.components.standaloneEmotes
import com.meldato.app.ui.theme.Msn
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One conversation: top bar (search, menu), the messages (newest at the bottom; older pages load
 * when the list reaches the top) and the input bar. Long-press a message for its actions. Ids
 * that parse as numbers are the server's; read receipts and history paging go by them.
 */
@Composable
fun ChatScreen(
    contact: Contact,
    messages: List<ChatMessage>,
    peerTyping: Boolean,
    myName: String,
    nudgeToken: Long,
    nudgeChatId: String?,
    recentEmoji: List<String>,
    onBack: () -> Unit,
    onSend: (String, ChatMessage?) -> Unit,
    onNudge: () -> Unit,
    onImage: (Uri, ChatMessage?) -> Unit,
    onVoice: (File, Long, ChatMessage?) -> Unit,
    onResend: (ChatMessage) -> Unit,
    onReact: (ChatMessage, String) -> Unit,
    onDelete: (ChatMessage, Boolean) -> Unit,
    onRememberEmoji: (String) -> Unit,
    onSaveFile: (ChatMessage) -> Unit,
    onProfile: () -> Unit,
    onToggleMute: () -> Unit,
    onTogglePin: () -> Unit,
    onClearChat: () -> Unit,
    onOpenChat: () -> Unit,
    onCloseChat: () -> Unit,
    onDeleteChat: () -> Unit,
    uploads: List<OutgoingUpload>,
    blocked: Boolean,
    peerLastRead: Long,
    peerReadAt: Long,
    onReportRead: (Long) -> Unit,
    onLoadHistory: suspend (Long) -> List<ChatMessage>,
) {
    val scheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    // One ChatAudio for the screen's lifetime; it handles recording and playback and is released
    // in the DisposableEffect below when the screen leaves composition.
    val audio = remember { ChatAudio() }
    val listState = rememberLazyListState()
    // The input bar's state (ChatInputContent draws it).
    val replyingTo = remember { mutableStateOf<ChatMessage?>(null) }
    // These stay MutableState objects rather than delegated vars because ChatInputContent receives
    // the holders themselves and writes to them directly.
    val recording = remember { mutableStateOf(false) }
    val recSlidePx = remember { mutableFloatStateOf(0f) }
    val cancelArmed = remember { mutableStateOf(false) }
    val recTick = remember { mutableLongStateOf(0L) }
    val recStartedAt = remember { mutableLongStateOf(0L) }
    val showPoke = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val nudgeBusy = remember { mutableStateOf(false) }
    // The permission is read once, at first composition; after that only micLauncher's result
    // changes this flag.
    val micOk = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // GetContent yields null when the user cancels, and then nothing is sent. The reply target is
    // captured at pick time and then cleared, so the next message is not also a reply.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            onImage(uri, replyingTo.value)
            replyingTo.value = null
        }
    }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micOk.value = it }
    // The screen's own state: search, menu, confirmations, actions and reactions.
    var searching by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // An index into searchHits, not into messages; it resets to 0 whenever the query changes.
    var searchHit by remember { mutableIntStateOf(0) }
    val searchFocus = remember { FocusRequester() }
    var chatMenu by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // Holds the message and whether the delete is for everyone; a non-null value shows the
    // confirmation dialog further down.
    val pendingDelete = remember { mutableStateOf<Pair<ChatMessage, Boolean>?>(null) }
    var actionsFor by remember { mutableStateOf<ChatMessage?>(null) }
    var reactTo by remember { mutableStateOf<ChatMessage?>(null) }
    // The id of the audio message whose row shows the Stop icon; it is cleared by a second tap or
    // by the player's completion callback.
    var playingId by remember { mutableStateOf<String?>(null) }
    // Once set, nothing in this screen clears it again, so paging stays off until the screen is
    // recreated.
    var noMoreHistory by remember { mutableStateOf(false) }
    // A horizontal offset in pixels, applied to the whole Scaffold by the nudge shake.
    val shake = remember { Animatable(0f) }

    // Recomputed only when the list or the query changes, and matched without regard to case;
    // deleted messages never match. Example: query "ho" over ["Hola", "chau", "hoy"] gives [0, 2].
    val searchHits = remember(messages, searchQuery) {
        if (searchQuery.isBlank()) emptyList()
        else messages.indices.filter { !messages[it].deleted && messages[it].body.contains(searchQuery, true) }
    }
    // Skips messages with non-numeric (local) ids. It is 0 when there is no server message from
    // the peer, which the read-report effect treats as nothing to report.
    val latestIncoming = messages.lastOrNull { !it.fromMe && it.id.toLongOrNull() != null }?.id?.toLongOrNull() ?: 0L
    // "Visto" goes under my latest message the peer has read.
    val seenId = messages.lastOrNull { it.fromMe && (it.id.toLongOrNull() ?: Long.MAX_VALUE) <= peerLastRead }?.id
    // The list runs oldest first, so this is the earliest server id; it serves as the cursor
    // handed to onLoadHistory.
    val oldestId = messages.firstNotNullOfOrNull { it.id.toLongOrNull() }
    // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
    // pixel.
    val atTop by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 } }

    // Keyed on the contact, so a change of contact closes the old chat before the new one opens;
    // disposal also stops any recording or playback.
    DisposableEffect(contact.id) {
        onOpenChat()
        onDispose {
            onCloseChat()
            audio.releaseAll()
        }
    }
    // Runs again only when the newest peer server id changes, so each new id is reported once.
    LaunchedEffect(latestIncoming) { if (latestIncoming > 0) onReportRead(latestIncoming) }
    // Keyed on the last message's id: an appended message scrolls to the bottom, while prepending
    // a history page leaves the last id unchanged and does not jump.
    LaunchedEffect(messages.lastOrNull()?.id) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    // An empty or failed page ends the paging for this visit.
    LaunchedEffect(atTop, oldestId) {
        // After a page arrives oldestId changes, so if the list is still at the top the effect
        // fires again and fetches the next page. runCatching also catches the cancellation when a
        // key changes mid-load; the isActive check keeps that from being taken as an empty page.
        if (atTop && oldestId != null && !noMoreHistory) {
            val page = runCatching { onLoadHistory(oldestId) }.getOrNull()
            if (isActive) noMoreHistory = page.isNullOrEmpty()
        }
    }
    // getOrNull guards against an index left out of range after the hit list shrinks.
    LaunchedEffect(searchHit, searchHits) { searchHits.getOrNull(searchHit)?.let { listState.animateScrollToItem(it) } }
    // The search field can only take focus once the top bar has composed it, hence an effect
    // rather than a call in the click handler.
    LaunchedEffect(searching) { if (searching) searchFocus.requestFocus() }
    // ChatInputContent only sets the flag; the button comes back after a short pause.
    LaunchedEffect(nudgeBusy.value) {
        if (nudgeBusy.value) {
            // Three seconds, after which the nudge button is usable again.
            delay(3_000)
            nudgeBusy.value = false
        }
    }
    // Any new token value triggers the shake, but 0 never does. The chat id is compared without
    // regard to case, so a nudge from another chat leaves this screen still.
    LaunchedEffect(nudgeToken) {
        if (nudgeToken != 0L && nudgeChatId.equals(contact.id, true)) {
            // Eight 40 ms swings alternating between +18 and -18 px, then a last 40 ms step back
            // to 0, about 360 ms in all.
            repeat(8) { shake.animateTo(if (it % 2 == 0) 18f else -18f, tween(40)) }
            shake.animateTo(0f, tween(40))
        }
    }

    // The offset lambda reads shake.value during layout, so the animation moves the screen without
    // recomposing it.
    Scaffold(
        modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) },
        topBar = {
            ChatScreenTopBar(
                contact, peerTyping, scheme, searching, searchQuery, searchHits, searchHit, searchFocus, chatMenu,
                onBack = onBack,
                onOpenProfile = onProfile,
                onSearchChange = { searchQuery = it; searchHit = 0 },
                onSearchClose = { searching = false; searchQuery = "" },
                onOpenSearch = { searching = true },
                onSearchHitChange = { searchHit = it },
                onToggleChatMenu = { chatMenu = it },
                onToggleMute = onToggleMute,
                onTogglePin = onTogglePin,
                onConfirmClear = { confirmClear = it },
            )
        },
        bottomBar = {
            Column(Modifier.imePadding()) {
                // One spinner row per upload still in progress, stacked above the input bar and
                // pushed up with it by the keyboard.
                for (up in uploads) {
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text("Enviando ${up.label}…", style = MaterialTheme.typography.labelMedium, color = scheme.onSurfaceVariant)
                    }
                }
                // ChatInputContent returns a composable lambda that is invoked at once by the
                // trailing (). The arguments are positional, so their order must match its
                // parameter list.
                ChatInputContent(
                    blocked, scheme, replyingTo, recording, audio, context, picker, onNudge, onSend, micLauncher,
                    LocalHapticFeedback.current, onVoice, recSlidePx, cancelArmed, recTick, recStartedAt, showPoke, draft,
                    nudgeBusy, micOk,
                )()
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys are message ids, so rows keep their state when history is prepended; LazyColumn
            // throws on duplicate keys, so ids must be unique within the list.
            itemsIndexed(messages, key = { _, m -> m.id }) { index, msg ->
                MessageItem(
                    msg, myName, hit = searchHits.getOrNull(searchHit) == index, playing = playingId == msg.id,
                    seen = if (msg.id != seenId) null else if (peerReadAt > 0) "Visto " + hourOf(peerReadAt) else "Visto",
                    onClick = {
                        val url = msg.fileUrl
                        when {
                            // Order matters: deleted or file-less messages do nothing, non-audio
                            // files go to onSaveFile, and a tap on the audio already playing stops
                            // it. Any other audio starts playing; playingId is set only if play
                            // does not throw, and the completion callback clears it.
                            msg.deleted || url == null -> Unit
                            msg.kind != MessageKind.Audio -> onSaveFile(msg)
                            playingId == msg.id -> { audio.stopPlayer(); playingId = null }
                            else -> runCatching { audio.play(url) { playingId = null } }.onSuccess { playingId = msg.id }
                        }
                    },
                    onLongClick = { actionsFor = msg },
                )
            }
        }
    }

    // Reply and React are hidden on deleted messages, Resend is shown only for my own live text
    // messages, and delete-for-everyone only for my own live messages. Delete-for-me is always
    // offered.
    actionsFor?.let { msg ->
        AlertDialog(
            onDismissRequest = { actionsFor = null },
            text = {
                Column {
                    if (!msg.deleted) {
                        TextButton(onClick = { replyingTo.value = msg; actionsFor = null }) { Text("Responder") }
                        TextButton(onClick = { reactTo = msg; actionsFor = null }) { Text("Reaccionar") }
                    }
                    if (msg.fromMe && !msg.deleted && msg.kind == MessageKind.Text) {
                        TextButton(onClick = { onResend(msg); actionsFor = null }) { Text("Reenviar") }
                    }
                    TextButton(onClick = { pendingDelete.value = msg to false; actionsFor = null }) { Text("Eliminar para mí") }
                    if (msg.fromMe && !msg.deleted) {
                        TextButton(onClick = { pendingDelete.value = msg to true; actionsFor = null }) { Text("Eliminar para todos") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { actionsFor = null }) { Text("Cerrar") } },
        )
    }
    // The pair destructures into the message and the for-everyone flag chosen in the actions
    // dialog.
    pendingDelete.value?.let { (msg, forEveryone) ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("¿Eliminar el mensaje?") },
            text = { Text(if (forEveryone) "Se borra para los dos." else "Se borra solo de tu teléfono.") },
            confirmButton = {
                TextButton(onClick = { onDelete(msg, forEveryone); pendingDelete.value = null }) { Text("Eliminar") }
            },
            dismissButton = { ConfirmDeleteButton { pendingDelete.value = it } },
        )
    }
    // Two confirm actions: "Borrar chat" deletes the chat and leaves the screen via onBack, while
    // "Vaciar" only clears the messages and stays.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("¿Vaciar el chat?") },
            text = { Text("Se borran los mensajes de esta conversación. Borrar el chat además lo saca de tu lista.") },
            confirmButton = {
                Row {
                    // The flag is cleared before the callbacks run, so the dialog is gone by the
                    // time the screen is left.
                    TextButton(onClick = { confirmClear = false; onDeleteChat(); onBack() }) { Text("Borrar chat") }
                    TextButton(onClick = { confirmClear = false; onClearChat() }) { Text("Vaciar") }
                }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancelar") } },
        )
    }
    // Appends the picked token to the draft rather than sending it. Pokémon picks come with a null
    // slug, so only emojis are remembered as recent.
    if (showPoke.value) {
        EmotePicker(recentEmoji, withPokemon = true, onDismiss = { showPoke.value = false }) { token, slug ->
            draft.value += token
            slug?.let(onRememberEmoji)
            showPoke.value = false
        }
    }
    // The same picker without Pokémon; a pick with a null slug sends no reaction, but the dialog
    // still closes.
    reactTo?.let { msg ->
        EmotePicker(recentEmoji, withPokemon = false, onDismiss = { reactTo = null }) { _, slug ->
            slug?.let { onReact(msg, it); onRememberEmoji(it) }
            reactTo = null
        }
    }
}

/** One message: nudges and system lines centred, the rest in a bubble with its quote, reactions and time. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageItem(
    msg: ChatMessage,
    myName: String,
    hit: Boolean,
    playing: Boolean,
    seen: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val small = MaterialTheme.typography.labelSmall
    // Live nudges and system lines are drawn as centred text with no bubble; deleted ones fall
    // through to the bubble and show "Mensaje eliminado". Tapping does nothing, but a long press
    // still opens the actions.
    if (!msg.deleted && (msg.kind == MessageKind.Nudge || msg.kind == MessageKind.System)) {
        Text(
            if (msg.kind == MessageKind.System) msg.body
            else if (msg.fromMe) "Mandaste un zumbido" else "${msg.senderName} te mandó un zumbido",
            Modifier.fillMaxWidth().combinedClickable(onClick = {}, onLongClick = onLongClick).padding(4.dp),
            color = if (msg.kind == MessageKind.Nudge) Msn.NudgeGold else scheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
        // This early return skips the bubble, the reactions, the time and the "seen" line for
        // these rows.
        return
    }
    // A non-null value means a live text message shown as large emotes; otherwise the body is
    // drawn as text. It is remembered per body, so it is not recomputed on each recomposition.
    val emotes = remember(msg.body) { if (msg.kind == MessageKind.Text && !msg.deleted) standaloneEmotes(msg.body) else null }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (msg.fromMe) Alignment.End else Alignment.Start) {
        // Emote-only messages get a transparent bubble. A search hit gets a teal border, applied
        // before the clip so it is not cut off.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (emotes != null) Color.Transparent else if (msg.fromMe) scheme.primaryContainer else Msn.Recv,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .then(if (hit) Modifier.border(2.dp, Msn.Teal, RoundedCornerShape(16.dp)) else Modifier)
                .clip(RoundedCornerShape(16.dp))
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        ) {
            Column(Modifier.padding(10.dp)) {
                // The quote is hidden once the message is deleted; the quoted sender shows as
                // "Vos" when the name equals myName.
                if (msg.replyToId != null && !msg.deleted) {
                    Column(Modifier.background(Color.Black.copy(alpha = 0.18f), RoundedCornerShape(8.dp)).padding(6.dp)) {
                        Text(if (msg.replyName == myName) "Vos" else msg.replyName.orEmpty(), style = small, color = Msn.Teal)
                        PokemonText(msg.replyBody.orEmpty(), style = MaterialTheme.typography.bodySmall, emojiSize = 16.dp, maxLines = 2)
                    }
                }
                when {
                    msg.deleted -> Text("Mensaje eliminado", fontStyle = FontStyle.Italic, color = scheme.onSurfaceVariant)
                    emotes != null -> EmoteRow(emotes, emoteSizeFor(emotes.size))
                    msg.kind == MessageKind.Text -> PokemonText(msg.body)
                    msg.kind == MessageKind.Image -> AsyncImage(
                        model = msg.fileUrl,
                        contentDescription = msg.fileName ?: "Foto",
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        val isAudio = msg.kind == MessageKind.Audio
                        Icon(
                            if (!isAudio) Icons.AutoMirrored.Filled.InsertDriveFile else if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                            if (isAudio) "Reproducir" else "Guardar",
                        )
                        // Integer division drops the milliseconds. Example: 75_400 ms gives 75 s,
                        // shown as "Audio 1:15".
                        val secs = msg.durationMs / 1000
                        Text(if (isAudio) "Audio %d:%02d".format(secs / 60, secs % 60) else msg.previewText())
                    }
                }
            }
        }
        if (msg.reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // groupBy keeps the order in which each slug first appears. A slug not found in
                // ChatEmojisBySlug draws no emoji, but its count still shows when it is above 1.
                msg.reactions.groupBy { it.slug }.forEach { (slug, list) ->
                    ChatEmojisBySlug[slug]?.let { AssetEmoji(it.file, 18.dp, name = it.name) }
                    if (list.size > 1) Text("${list.size}", style = small)
                }
            }
        }
        Text(hourOf(msg.timestamp), style = small, color = scheme.onSurfaceVariant)
        // Only the single row chosen as seenId receives a non-null value here.
        if (seen != null) Text(seen, style = small, color = Msn.Teal)
    }
}

/** Emojis (recent first) and, for the input, the Pokémon; onPick gets the token and the emoji's slug. */
@Composable
private fun EmotePicker(recent: List<String>, withPokemon: Boolean, onDismiss: () -> Unit, onPick: (String, String?) -> Unit) {
    // Recent emojis come first, then the full set; distinct drops the second copy of any recent
    // one, and unknown recent slugs are skipped. Example: recent ["b"] over emojis [a, b, c] gives
    // [b, a, c].
    val emojis = remember(recent) { (recent.mapNotNull { ChatEmojisBySlug[it] } + ChatEmojis).distinct() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (withPokemon) "Emotes" else "Reaccionar") },
        text = {
            LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.heightIn(max = 360.dp)) {
                items(emojis) { e ->
                    Box(Modifier.size(44.dp).clickable { onPick(e.token, e.slug) }, contentAlignment = Alignment.Center) {
                        AssetEmoji(e.file, 32.dp, name = e.name)
                    }
                }
                // The Pokémon follow the emojis in the same grid and pass a null slug to onPick.
                if (withPokemon) items(PokemonDex) { p ->
                    Box(Modifier.size(44.dp).clickable { onPick(p.token, null) }, contentAlignment = Alignment.Center) {
                        PokemonEmoji(p.id, 32.dp)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } },
    )
}

/**
 * 24-hour time in the device's default time zone; a new formatter is built on each call.
 */
private fun hourOf(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
