/*
 * Keeps the app's view of the server as a set of StateFlows that screens collect, and writes the
 * session to a JSON file so that a restart comes back signed in. Server calls go through server,
 * and live rows come through the realtime socket into onRealtime, which hands them to the same
 * merge helpers as direct calls: messages go through mergeIncoming, contacts through
 * upsertFromUser, and rooms through upsertRoom. Most changes made on the phone show at once and
 * then call persist, which also restarts the socket when the access token has changed. A chat is
 * keyed by the peer's username and matched without regard to case; a room is keyed by its code.
 * Work in the background runs on one IO scope, and signOut cancels it.
 */
package com.meldato.app.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.meldato.app.BuildConfig
import com.meldato.app.model.AppUpdate
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.ChatRead
import com.meldato.app.model.Contact
import com.meldato.app.model.FriendRequest
import com.meldato.app.model.LeisureEvent
import com.meldato.app.model.LeisureRoom
import com.meldato.app.model.LobbyBan
import com.meldato.app.model.MessageKind
import com.meldato.app.model.OutgoingUpload
import com.meldato.app.model.Presence
import com.meldato.app.model.Profile
import com.meldato.app.model.Reaction
import com.meldato.app.model.UiEvent
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Alertas que el usuario deja prendidas; se guardan entre arranques. */
class NotifyPrefs(context: Context) {
    /**
     * Each alert reads as on until the user turns it off, and apply() writes the change in the
     * background.
     */
    private val prefs = context.getSharedPreferences("murmur_notify", Context.MODE_PRIVATE)
    var messages: Boolean
        get() = prefs.getBoolean("messages", true)
        set(value) = prefs.edit().putBoolean("messages", value).apply()
    var nudges: Boolean
        get() = prefs.getBoolean("nudges", true)
        set(value) = prefs.edit().putBoolean("nudges", value).apply()
    var ocio: Boolean
        get() = prefs.getBoolean("ocio", true)
        set(value) = prefs.edit().putBoolean("ocio", value).apply()
}

/**
 * Estado de la app contra el servidor: sesión, perfil, amigos, chats, Ocio y actualizaciones.
 * Los cambios en vivo llegan por MurmurRealtime; la sesión se guarda en un archivo (Persisted).
 */
class MessengerRepository(private val context: Context, serverUrl: String, apiKey: String) {
    /**
     * A value read in init (serverToken, serverRefresh) and a value cleared in signOut pass
     * through this client's accessToken and refreshToken, so this client also holds that part of
     * the session.
     */
    internal val server = ShhhClient(serverUrl, apiKey)
    /**
     * It is started by startRealtime with the current access token, and each row it receives
     * reaches onRealtime.
     */
    private val realtime = MurmurRealtime(serverUrl, apiKey)
    /**
     * SupervisorJob means one failed launch does not cancel the others. signOut cancels all
     * children of this scope, the realtime socket included.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is the running socket job. persist checks it for null to decide whether a token change
     * needs a restart.
     */
    private var realtimeJob: Job? = null
    /**
     * This is the access token the socket was opened with, which persist compares to the client's
     * current token.
     */
    private var realtimeToken: String? = null
    /**
     * Server rows and the session file may have keys this code does not model, and those keys are
     * skipped.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only persist writes this file, and init reads it back, so it lives in filesDir across
     * restarts. signOut deletes it.
     */
    private val stateFile = File(context.filesDir, "murmur_state.json")
    /**
     * This file holds the recent emoji list and the set of message ids hidden on this phone.
     */
    private val prefs = context.getSharedPreferences("murmur_repo", Context.MODE_PRIVATE)
    private var myUser: String? = null
    private var myUserId: String? = null
    // Per-chat cutoff (lowercased chat id): older messages stay hidden.
    private var clearedBefore: Map<String, Long> = emptyMap()
    // Reaction rows by id, so a DELETE carrying only the id still finds its message.
    private val reactionRows = mutableMapOf<Long, JsonObject>()
    /**
     * It is set by setLobbyWatching. When true, enterOcio reloads the lobby chat each time the
     * room changes.
     */
    private var lobbyWatching = false

    private val _signedIn = MutableStateFlow(false)
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _me = MutableStateFlow(Profile("", "", ""))
    val me: StateFlow<Profile> = _me.asStateFlow()
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()
    private val _blocked = MutableStateFlow<List<Contact>>(emptyList())
    val blocked: StateFlow<List<Contact>> = _blocked.asStateFlow()
    private val _incoming = MutableStateFlow<List<FriendRequest>>(emptyList())
    val incomingRequests: StateFlow<List<FriendRequest>> = _incoming.asStateFlow()
    private val _outgoing = MutableStateFlow<List<FriendRequest>>(emptyList())
    val outgoingRequests: StateFlow<List<FriendRequest>> = _outgoing.asStateFlow()
    /**
     * This holds every loaded message of every chat in one list, deduplicated by id and sorted by
     * time.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    val typing: StateFlow<Set<String>> = MutableStateFlow(emptySet())
    private val _peerReads = MutableStateFlow<Map<String, ChatRead>>(emptyMap())
    val peerReads: StateFlow<Map<String, ChatRead>> = _peerReads.asStateFlow()
    private val _uploads = MutableStateFlow<List<OutgoingUpload>>(emptyList())
    val uploads: StateFlow<List<OutgoingUpload>> = _uploads.asStateFlow()
    /**
     * While a chat is open here, a new message in it does not add to the unread count.
     */
    internal var activeChatId: String? = null
    private val _notifyChat = MutableStateFlow<String?>(null)
    val notifyChat: StateFlow<String?> = _notifyChat.asStateFlow()
    private val _leisure = MutableStateFlow(LeisureEvent())
    val leisure: StateFlow<LeisureEvent> = _leisure.asStateFlow()
    private val _lobby = MutableStateFlow<List<ChatMessage>>(emptyList())
    val lobby: StateFlow<List<ChatMessage>> = _lobby.asStateFlow()
    private val _lobbyLoading = MutableStateFlow(false)
    val lobbyLoading: StateFlow<Boolean> = _lobbyLoading.asStateFlow()
    private val _ocioRooms = MutableStateFlow<List<LeisureRoom>>(emptyList())
    val ocioRooms: StateFlow<List<LeisureRoom>> = _ocioRooms.asStateFlow()
    private val _activeRoom = MutableStateFlow<LeisureRoom?>(null)
    val activeRoom: StateFlow<LeisureRoom?> = _activeRoom.asStateFlow()
    private val _ocioPublic = MutableStateFlow(false)
    val ocioPublic: StateFlow<Boolean> = _ocioPublic.asStateFlow()
    private val _appUpdate = MutableStateFlow<AppUpdate?>(null)
    val appUpdate: StateFlow<AppUpdate?> = _appUpdate.asStateFlow()
    internal val _updateProgress = MutableStateFlow(0f)
    val updateProgress: StateFlow<Float> = _updateProgress.asStateFlow()
    /**
     * When no collector is subscribed, tryEmit drops the event. When collectors are subscribed, up
     * to 64 events can wait before tryEmit starts to fail.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()
    val notify: NotifyPrefs = NotifyPrefs(context)

    /**
     * The stored state is shown first and replaced once loadState returns, so the screens show the
     * last known data without waiting for the network.
     */
    init {
        // A stored session comes back as it was; the server state is reloaded in the background.
        runCatching { json.decodeFromString(Persisted.serializer(), stateFile.readText()) }.getOrNull()?.let { p ->
            _me.value = p.me
            _contacts.value = p.contacts
            _messages.value = p.messages
            server.accessToken = p.serverToken
            server.refreshToken = p.serverRefresh
            myUser = p.serverUser
            myUserId = p.serverUserId
            clearedBefore = p.clearedBefore
            // A file saying signed in but holding no token still starts signed out.
            _signedIn.value = p.signedIn && p.serverToken != null
        }
        // If the background reload fails, the stored data stays as it was and no error is shown.
        if (_signedIn.value) {
            startRealtime()
            scope.launch { runCatching { loadState(); persist() } }
        }
    }

    // --- session
    suspend fun signInServer(user: String, password: String, displayName: String, presence: Presence): Unit =
        startSession(presence) { server.signIn(user.trim(), password) }

    suspend fun registerServer(user: String, password: String, name: String, presence: Presence): Unit =
        startSession(presence) { server.signUp(user.trim(), password, name.trim()) }

    /** Busy while it runs; a failure leaves its text in [error] and is rethrown for the screen. */
    private suspend fun startSession(presence: Presence, call: suspend () -> JsonObject) {
        // The error is cleared before the call, so a screen only sees a message from this attempt.
        _busy.value = true
        _error.value = null
        try {
            // The username and id are read from this object, and the profile falls back to it when
            // updateMe fails.
            val user = call()["user"] as? JsonObject ?: throw ShhhException("El servidor respondió algo inesperado.")
            myUser = user.str("username")
            myUserId = user.str("id")
            // The presence chosen on the sign-in screen is sent first, and the profile comes from
            // the reply. If that update fails, sign-in still goes ahead with the user row from the
            // auth call.
            _me.value = toProfile(runCatching { server.updateMe(presence = presence.name) }.getOrNull() ?: user)
            // Lists are loaded before signedIn turns true, so the screens switch over with data
            // ready, and a failure here aborts the whole sign-in.
            loadState()
            _signedIn.value = true
            // startRealtime needs the token that the auth call has just set on the client, and
            // persist then stores signedIn as true.
            startRealtime()
            persist()
            emit(UiEvent.Type.SignedIn, null, null)
        } catch (e: Exception) {
            _error.value = e.message ?: "No se pudo entrar"
            throw e
        } finally {
            _busy.value = false
        }
    }

    /**
     * These calls run in order and share no try, so a failure in one skips the ones after it and
     * reaches the caller.
     */
    private suspend fun loadState() {
        loadPeople()
        loadRequests()
        // Each row gives, for one reader, the last message id read and the time. If a reader
        // appears twice, the later row wins.
        _peerReads.value = server.chatReads().associate { it.str("reader").orEmpty() to ChatRead(it.long("last_id"), it.long("at")) }
        refreshPublic()
        refreshOcioRooms()
    }

    /**
     * Everything tied to the account is reset. The notify switches and the recent emoji list stay
     * on the phone.
     */
    fun signOut(): Unit {
        // This cancels the realtime socket and any load still running, so no late result can fill
        // the cleared flows.
        scope.coroutineContext.cancelChildren()
        realtimeJob = null
        realtimeToken = null
        server.accessToken = null
        server.refreshToken = null
        myUser = null
        myUserId = null
        clearedBefore = emptyMap()
        activeChatId = null
        // Messages hidden for this account would otherwise stay hidden for the next one.
        prefs.edit().remove("hidden").apply()
        _me.value = Profile("", "", "")
        _contacts.value = emptyList()
        _blocked.value = emptyList()
        _incoming.value = emptyList()
        _outgoing.value = emptyList()
        _messages.value = emptyList()
        _peerReads.value = emptyMap()
        _leisure.value = LeisureEvent()
        _lobby.value = emptyList()
        _ocioRooms.value = emptyList()
        _activeRoom.value = null
        _ocioPublic.value = false
        _signedIn.value = false
        // The lock is the same one that persist takes (@Synchronized on this), so the delete
        // cannot interleave with a write of the file in progress.
        synchronized(this) { stateFile.delete() }
    }

    private fun startRealtime() {
        realtimeJob?.cancel()
        // Without a token the old socket stays cancelled and no new one starts.
        val token = server.accessToken ?: return
        realtimeToken = token
        realtimeJob = scope.launch { realtime.run(token) { table, type, row -> onRealtime(table, type, row) } }
    }

    /** Writes the session file; a refreshed access token also restarts the realtime socket. */
    @Synchronized
    private fun persist() {
        // The client may swap in a new access token during any call. The next persist finds the
        // mismatch and reopens the socket with the new token, but only if a socket was started
        // before.
        if (realtimeJob != null && server.accessToken != realtimeToken) startRealtime()
        // Only the session, profile, contacts, messages and clear cutoffs are written. Requests,
        // reads and Ocio state are loaded again from the server.
        val state = Persisted(
            signedIn = _signedIn.value, me = _me.value, contacts = _contacts.value,
            messages = _messages.value.sortedWith(SortAtComparator()),
            serverToken = server.accessToken, serverUser = myUser, serverRefresh = server.refreshToken,
            serverUserId = myUserId, clearedBefore = clearedBefore,
        )
        stateFile.writeText(json.encodeToString(Persisted.serializer(), state))
    }

    // --- profile
    fun setPresence(presence: Presence): Unit =
        updateProfile(_me.value.copy(presence = presence)) { server.updateMe(presence = presence.name) }

    fun setPersonalMessage(text: String): Unit =
        updateProfile(_me.value.copy(personalMessage = text)) { server.updateMe(personalMessage = text) }

    fun setDisplayName(name: String): Unit =
        updateProfile(_me.value.copy(displayName = name)) { server.updateMe(displayName = name) }

    fun setBio(bio: String): Unit = updateProfile(_me.value.copy(bio = bio)) { server.updateMe(bio = bio) }

    fun saveProfile(displayName: String, personalMessage: String, bio: String): Unit =
        updateProfile(_me.value.copy(displayName = displayName, personalMessage = personalMessage, bio = bio)) {
            server.updateMe(displayName = displayName, personalMessage = personalMessage, bio = bio)
        }

    /** Shows the change at once, then saves it on the server; a failure comes back as an Error event. */
    private fun updateProfile(local: Profile, call: suspend () -> JsonObject) {
        // The profile is not rolled back when the server call fails; only the Error event reports
        // it.
        _me.value = local
        persist()
        scope.launch {
            try {
                call()
            } catch (e: Exception) {
                emit(UiEvent.Type.Error, null, e.message ?: "No se pudo guardar el perfil")
            }
        }
    }

    /**
     * The image is read whole into memory and uploaded first, and the profile is then rebuilt from
     * the server's reply to updateMe.
     */
    suspend fun setAvatar(uri: Uri): Unit = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("No se pudo leer la imagen.")
        // An unknown type is sent as image/jpeg, and the file is uploaded under the name "avatar".
        val url = server.upload(bytes, "avatar", resolver.getType(uri) ?: "image/jpeg")
        _me.value = toProfile(server.updateMe(avatarUrl = url))
        persist()
    }

    fun inviteText(): String = "Agregame en Murmurapp: @${_me.value.id}"

    suspend fun registerPushToken(token: String): Unit = server.registerPushToken(token)

    // --- contacts
    fun contact(id: String): Contact? = _contacts.value.firstOrNull { it.id.equals(id, true) }

    /**
     * Returns true when the contact is already known or its public profile could be fetched; a
     * failed fetch gives false and adds nothing.
     */
    suspend fun ensureContact(id: String): Boolean {
        if (contact(id) != null) return true
        val profile = runCatching { server.publicProfile(id) }.getOrNull() ?: return false
        upsertFromUser(profile, id)
        return true
    }

    /** Adds or refreshes the local contact; without a profile it is made from the id alone. */
    internal fun upsertFromUser(profile: JsonObject?, id: String) {
        val old = contact(id)
        // Passing the old contact keeps its local fields, such as unread, muted and pinned, while
        // the profile fields are replaced.
        val c = if (profile == null) old ?: Contact(id, id) else toContact(profile, old)
        // The match ignores case, so "Ana" replaces "ana" in place instead of adding a second
        // entry.
        _contacts.update { list -> if (list.any { it.id.equals(id, true) }) list.map { if (it.id.equals(id, true)) c else it } else list + c }
        persist()
    }

    /**
     * The contact list is rebuilt from the server's rows, so a friend the server no longer returns
     * drops out. Local fields are carried over from the old entry with the same username.
     */
    private suspend fun loadPeople() {
        val rows = server.contacts()
        _contacts.update { old -> rows.map { r -> toContact(r, old.firstOrNull { it.id.equals(r.str("username"), true) }) } }
        _blocked.value = server.blockedUsers().map { toContact(it, null) }
    }

    /**
     * A single request returns both directions, under the keys "incoming" and "outgoing".
     */
    private suspend fun loadRequests() {
        val r = server.friendRequests()
        _incoming.value = r.rows("incoming").map { incomingOf(it) }
        _outgoing.value = r.rows("outgoing").map { outgoingOf(it) }
    }

    /**
     * The request leaves the list at once, and loadPeople then brings in the new friend.
     */
    suspend fun acceptFriend(user: String) {
        server.acceptFriendRequest(user)
        _incoming.update { l -> l.filterNot { it.username.equals(user, true) } }
        loadPeople()
        persist()
    }

    suspend fun declineFriend(user: String) {
        server.declineFriendRequest(user)
        _incoming.update { l -> l.filterNot { it.username.equals(user, true) } }
    }

    /**
     * The status string comes from the server. For "accepted" or "already" the user is a contact
     * now, so the people list is reloaded.
     */
    suspend fun requestFriend(user: String): String {
        val status = server.sendFriendRequest(user)
        loadRequests()
        if (status == "accepted" || status == "already") { loadPeople(); persist() }
        return status
    }

    /** "Agregar contacto": the value may come with spaces or a leading @. */
    suspend fun addMatrixContact(value: String): String = requestFriend(value.trim().removePrefix("@"))

    /**
     * The server decides the new contact and blocked lists, so both are reloaded rather than
     * edited here.
     */
    suspend fun blockUser(user: String) {
        server.block(user)
        loadPeople()
        persist()
    }

    suspend fun unblockUser(user: String) {
        server.unblock(user)
        loadPeople()
        persist()
    }

    suspend fun removeFriend(friendId: String) {
        server.removeFriend(friendId)
        loadPeople()
        persist()
    }

    // --- chats
    /** A notification's chat_id (from MainActivity's intent); AppNav opens it once signed in. */
    fun openFromNotification(chatId: String) { _notifyChat.value = chatId }
    fun clearNotifyChat() { _notifyChat.value = null }
    /**
     * This is public entry point for ensureChatReadyFor.
     */
    suspend fun ensureChatReady(id: String): Unit = ensureChatReadyFor(id)

    /**
     * A reply is sent by numeric id, and a reply whose id is not a number goes without reply_to.
     */
    suspend fun sendText(chatId: String, text: String, reply: ChatMessage?): Unit = sendRow(chatId, MessageKind.Text, text, reply)

    suspend fun sendNudge(chatId: String): Unit = sendRow(chatId, MessageKind.Nudge, "", null)

    /**
     * The display name, type and kind are settled first. The file is then read whole into memory,
     * and an upload entry shows until the message is sent or the upload fails.
     */
    suspend fun sendFile(chatId: String, uri: Uri, reply: ChatMessage?): Unit = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // A provider that cannot be queried falls back to the Uri's last segment, and then to
        // "archivo".
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "archivo"
        // For example, with no type from the resolver, "foto.JPG" gives the extension "jpg" and so
        // image/jpeg. A name without a dot gives "", which has no match, so
        // application/octet-stream is used.
        val mime = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // The kind is chosen by prefix, so "video/mp4" becomes Video. Any type not matched here,
        // such as "application/pdf", is sent as File.
        val kind = when {
            mime.startsWith("image/") -> MessageKind.Image
            mime.startsWith("video/") -> MessageKind.Video
            mime.startsWith("audio/") -> MessageKind.Audio
            else -> MessageKind.File
        }
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("No se pudo leer el archivo.")
        // The random id keeps this entry apart from another upload of the same file, so the
        // removal in uploading takes out the right one.
        uploading(OutgoingUpload(UUID.randomUUID().toString(), chatId, name, uri.toString(), kind == MessageKind.Image)) {
            sendRow(chatId, kind, "", reply, server.upload(bytes, name, mime), name, mime, bytes.size.toLong())
        }
    }

    /** [durationMs] is what ChatAudio.stop() measured. */
    suspend fun sendAudio(chatId: String, file: File, durationMs: Long, reply: ChatMessage?): Unit = withContext(Dispatchers.IO) {
        // Voice notes are uploaded as audio/mp4 under the recorded file's own name.
        val bytes = file.readBytes()
        uploading(OutgoingUpload(UUID.randomUUID().toString(), chatId, "Audio")) {
            sendRow(chatId, MessageKind.Audio, "", reply, server.upload(bytes, file.name, "audio/mp4"), file.name, "audio/mp4", bytes.size.toLong(), durationMs)
        }
    }

    /**
     * The finally block removes the entry even when the upload or send fails, so no upload entry
     * is left showing.
     */
    private suspend fun uploading(up: OutgoingUpload, block: suspend () -> Unit) {
        _uploads.update { it + up }
        try { block() } finally { _uploads.update { it - up } }
    }

    /**
     * The server row becomes the local message, so the message shows with the id and time the
     * server gave it.
     */
    private suspend fun sendRow(
        chatId: String, kind: MessageKind, body: String, reply: ChatMessage?,
        url: String? = null, name: String? = null, mime: String? = null, size: Long = 0, durationMs: Long = 0,
    ) {
        val row = server.sendMessage(chatId, kind.name, body, reply?.id?.toLongOrNull(), url, name, mime, size, durationMs)
        // When the server row lacks reply details, they are taken from the local message being
        // answered.
        val msg = toMessage(row).let { m ->
            if (reply == null) m
            else m.copy(replyToId = reply.id, replyBody = m.replyBody ?: reply.previewText(), replyName = m.replyName ?: reply.senderName)
        }
        // A first message to someone not yet in the list adds a bare contact, so the chat appears
        // in the Chats list.
        if (contact(msg.chatId) == null) upsertFromUser(null, msg.chatId)
        mergeIncoming(listOf(msg))
    }

    /** A local copy of the message's file, downloaded once into cacheDir. */
    suspend fun localMediaUrl(message: ChatMessage): String = withContext(Dispatchers.IO) {
        // The cache file name joins the message id and the file name, so message 42 with "a.pdf"
        // is stored as "42-a.pdf". The id prefix keeps two files with the same name apart.
        val url = message.fileUrl ?: throw IOException("El mensaje no tiene archivo.")
        val dest = File(File(context.cacheDir, "media").apply { mkdirs() }, "${message.id}-${message.fileName ?: "archivo"}")
        // A file already in the cache is reused without downloading it again.
        if (!dest.exists()) dest.writeBytes(server.download(url))
        dest.absolutePath
    }

    /**
     * The file is copied from the media cache into the app's own Downloads folder, or into
     * filesDir when external storage is not available.
     */
    suspend fun saveFile(message: ChatMessage): String = withContext(Dispatchers.IO) {
        val src = File(localMediaUrl(message))
        val name = message.fileName ?: src.name
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        // A saved file of the same name is replaced.
        src.copyTo(File(dir, name), overwrite = true)
        "Guardado en $name"
    }

    /** Toggles here first, so the realtime row that follows finds it done; a failure undoes it. */
    suspend fun react(messageId: String, slug: String) {
        // An empty username is used when no one is signed in, and the toggle then compares against
        // that.
        val mine = Reaction(slug, myUser.orEmpty())
        // The toggle is its own inverse, so applying it a second time restores the first state.
        val toggle = { m: ChatMessage -> m.copy(reactions = if (mine in m.reactions) m.reactions - mine else m.reactions + mine) }
        updateMessage(messageId, toggle)
        try {
            // A non-numeric message id throws here, and the catch undoes the toggle in the same
            // way as a server failure.
            server.react(messageId.toLong(), slug)
        } catch (e: Exception) {
            updateMessage(messageId, toggle)
            throw e
        }
    }

    /**
     * A stored "" splits to [""], which the filter turns into an empty list.
     */
    fun recentEmojiSlugs(): List<String> = prefs.getString("recent_emoji", "").orEmpty().split(',').filter { it.isNotBlank() }

    /** Most recent first, at most 24. */
    fun rememberEmoji(slug: String) {
        // For example, remembering "b" when the list is a,b,c gives b,a,c. The 25th entry drops
        // off the end.
        val list = (listOf(slug) + recentEmojiSlugs().filterNot { it == slug }).take(24)
        prefs.edit().putString("recent_emoji", list.joinToString(",")).apply()
    }

    /** For everyone asks the server; otherwise the message is hidden on this phone only. */
    suspend fun deleteMessage(message: ChatMessage, all: Boolean) {
        if (all) {
            // The message stays in the list as a deleted stub, with its body and file cleared.
            server.deleteMessage(message.id.toLong())
            updateMessage(message.id) { it.copy(deleted = true, body = "", fileUrl = null, fileName = null, fileMime = null, fileSize = 0) }
        } else {
            // A new set is built, since the set SharedPreferences returns must not be changed.
            // visible() then keeps this id out of later page fetches too.
            prefs.edit().putStringSet("hidden", hiddenIds() + message.id).apply()
            _messages.update { l -> l.filterNot { it.id == message.id } }
            persist()
        }
    }

    /**
     * This only zeroes the local counter; reportRead tells the server.
     */
    fun markRead(chatId: String) {
        _contacts.update { l -> l.map { if (it.id.equals(chatId, true)) it.copy(unread = 0) else it } }
        persist()
    }

    /** Tells the server how far this chat was read; by default up to its latest incoming message. */
    fun reportRead(chatId: String, lastId: Long = 0L) {
        // For example, peer messages with ids 10, 12 and 11 give 12. If the chat has no peer
        // message, nothing is sent, and an id that is not a number counts as 0.
        val id = lastId.takeIf { it > 0 }
            ?: _messages.value.filter { it.chatId.equals(chatId, true) && !it.fromMe }.maxOfOrNull { it.id.toLongOrNull() ?: 0L }
            ?: return
        // A failure is dropped, and the next call reports again.
        if (id > 0) scope.launch { runCatching { server.markRead(chatId, id) } }
    }

    /**
     * The chat is found from a message already loaded here, so an unknown beforeId returns an
     * empty list and no request is made.
     */
    suspend fun loadOlderMessages(beforeId: Long): List<ChatMessage> {
        val chatId = _messages.value.firstOrNull { it.id == beforeId.toString() }?.chatId ?: return emptyList()
        return fetchChatPage(chatId, beforeId)
    }

    suspend fun loadOlder(chatId: String) {
        // The oldest loaded message is the cursor. With an empty chat the cursor is null, and the
        // newest page is fetched.
        fetchChatPage(chatId, messagesFor(chatId).firstOrNull()?.id?.toLongOrNull())
    }

    /** The page before [before] (the newest when null); returns the messages that show. */
    internal suspend fun fetchChatPage(chatId: String, before: Long?): List<ChatMessage> {
        val page = server.chatPage(chatId, before).map { toMessage(it) }
        // All rows go through the merge, and hidden or cleared ones are filtered out there as
        // well.
        mergeIncoming(page)
        return page.filter { visible(it) }
    }

    /**
     * These settings live only on the local contact and reach the session file through
     * updateContact.
     */
    fun setChatMuted(chatId: String, muted: Boolean): Unit = updateContact(chatId) { it.copy(muted = muted) }

    fun isChatMuted(chatId: String): Boolean = contact(chatId)?.muted == true

    fun setChatPinned(chatId: String, pinned: Boolean): Unit = updateContact(chatId) { it.copy(pinned = pinned) }

    /** Drops the chat from the Chats list; a new message brings it back. */
    fun hideChat(chatId: String) {
        // This removes the messages from memory only; they are still on the server, and a later
        // page fetch loads them again.
        _messages.update { l -> l.filterNot { it.chatId.equals(chatId, true) } }
        updateContact(chatId) { it.copy(lastMessage = "", lastTimestamp = 0, unread = 0) }
    }

    /** Only history from now on shows, also after a page fetch. */
    fun clearChat(chatId: String) {
        // The cutoff uses this phone's clock and is compared with each message's created_at.
        // visible() keeps only messages strictly newer than the cutoff.
        clearedBefore = clearedBefore + (chatId.lowercase() to System.currentTimeMillis())
        _messages.update { l -> l.filterNot { it.chatId.equals(chatId, true) } }
        updateContact(chatId) { it.copy(lastMessage = "") }
    }

    /** The chat shows: it is active, read, and its newest page is fetched. */
    fun openChat(chatId: String) {
        // This is set before the fetch, so a message arriving while the page loads is not counted
        // as unread.
        activeChatId = chatId
        markRead(chatId)
        // A failed fetch leaves whatever was already loaded and shows no error.
        scope.launch { runCatching { fetchChatPage(chatId, null) } }
    }

    /**
     * This only clears the value when the same chat is still the active one, so closing an old
     * chat after another opened does not clear the new one.
     */
    fun closeChat(chatId: String) {
        if (activeChatId.equals(chatId, true)) activeChatId = null
    }

    private fun updateContact(chatId: String, change: (Contact) -> Contact) {
        _contacts.update { l -> l.map { if (it.id.equals(chatId, true)) change(it) else it } }
        persist()
    }

    /**
     * The id is matched exactly, because message ids are server numbers in text form.
     */
    private fun updateMessage(id: String, change: (ChatMessage) -> ChatMessage) {
        _messages.update { l -> l.map { if (it.id == id) change(it) else it } }
        persist()
    }

    private fun hiddenIds(): Set<String> = prefs.getStringSet("hidden", emptySet()).orEmpty()

    /**
     * A message with no cutoff for its chat is compared against 0, so it shows unless it is
     * hidden.
     */
    private fun visible(m: ChatMessage) = m.id !in hiddenIds() && m.timestamp > (clearedBefore[m.chatId.lowercase()] ?: 0L)

    /** One copy per id (the latest), by time; messages of the same millisecond by id. */
    private fun dedupeMessages(list: List<ChatMessage>): List<ChatMessage> =
        list.associateBy { it.id }.values.sortedWith(SortAtComparator().thenBy { it.id.toLongOrNull() })

    /**
     * This holds one chat's messages, oldest first, which loadOlder reads for its cursor.
     */
    private fun messagesFor(chatId: String): List<ChatMessage> =
        _messages.value.filter { it.chatId.equals(chatId, true) }.sortedWith(SortAtComparator())

    /** Adds or replaces messages (keeping known reactions) and refreshes each chat's preview. */
    private fun mergeIncoming(incoming: List<ChatMessage>) {
        // A hidden or cleared message is not merged, so it can never bring back its chat's
        // preview.
        val fresh = incoming.filter { visible(it) }
        if (fresh.isEmpty()) return
        _messages.update { list ->
            val old = list.associateBy { it.id }
            // An incoming copy without reactions keeps the ones already known. For example, a page
            // row for message 7 has no reactions array while the list holds a heart on 7, so the
            // heart is kept.
            dedupeMessages(list + fresh.map { m -> old[m.id]?.takeIf { m.reactions.isEmpty() }?.let { m.copy(reactions = it.reactions) } ?: m })
        }
        // Each chat keeps its newest message. When two have the same time the later one in the
        // list wins.
        val latest = MergeIncomingGrouping(fresh).reduce { _, a, b -> if (b.sortAt() >= a.sortAt()) b else a }
        // The preview only moves forward. An older page, whose newest message is older than
        // lastTimestamp, leaves the preview as it is.
        _contacts.update { l ->
            l.map { c ->
                latest[c.id.lowercase()]?.takeIf { it.timestamp >= c.lastTimestamp }
                    ?.let { c.copy(lastMessage = it.previewText(), lastTimestamp = it.timestamp) } ?: c
            }
        }
        persist()
    }

    // --- lobby and Ocio
    fun setLobbyWatching(watching: Boolean) {
        // When watching stops, nothing is cleared; the next start reloads the chat.
        lobbyWatching = watching
        if (watching) loadLobby()
    }

    /** Loads the chat of the open room, or of the public lobby. */
    private fun loadLobby() {
        // The room code is captured before the request, and a null code means the public lobby.
        val code = _activeRoom.value?.code
        scope.launch {
            _lobbyLoading.value = true
            try {
                val rows = server.lobbyMessages(code)
                // If the user changed room while the request ran, the rows belong to the old room
                // and are dropped.
                if (_activeRoom.value?.code == code) applyLobbySnapshot(rows)
            } catch (e: Exception) {
                emit(UiEvent.Type.Error, null, e.message ?: "No se pudo cargar el chat")
            } finally {
                _lobbyLoading.value = false
            }
        }
    }

    /**
     * A snapshot replaces the whole list rather than merging with it.
     */
    private fun applyLobbySnapshot(rows: List<JsonObject>) {
        _lobby.value = rows.map { toLobbyMessage(it) }.sortedWith(TimestampComparator())
    }

    suspend fun sendLobby(text: String) {
        val code = _activeRoom.value?.code
        val msg = toLobbyMessage(server.sendLobby(text, code))
        // The message shows only if the user is still in the room it was sent to.
        if (_activeRoom.value?.code == code) addLobby(msg)
    }

    private fun addLobby(msg: ChatMessage) {
        // Replacing by id means the realtime copy of a message already added by sendLobby does not
        // show twice.
        _lobby.update { l -> (l.filterNot { it.id == msg.id } + msg).sortedWith(TimestampComparator()) }
    }

    /** Sets where Ocio stands (hub, public room or one room) and reloads the chat if it is shown. */
    private fun enterOcio(room: LeisureRoom?, public: Boolean) {
        _activeRoom.value = room
        _ocioPublic.value = public
        // The old room's messages are cleared at once, so they never show under the new room while
        // it loads.
        _lobby.value = emptyList()
        if (lobbyWatching) loadLobby()
    }

    fun openOcioHub() {
        enterOcio(null, false)
        // A failed refresh is dropped, and the hub shows the lists it already had.
        scope.launch { runCatching { refreshPublic(); refreshOcioRooms() } }
    }

    fun openPublicOcio(): Unit = enterOcio(null, true)

    fun openOcioRoom(code: String) {
        // A code not in the loaded list changes nothing.
        enterOcio(_ocioRooms.value.firstOrNull { it.code == code } ?: return, false)
    }

    suspend fun createOcioRoom(title: String, streamUrl: String): LeisureRoom {
        val room = toRoom(server.createRoom(title, streamUrl), null)
        upsertRoom(room)
        // The room is added locally first, so it shows before the refresh returns.
        refreshOcioRoomsAfterCreate()
        return room
    }

    suspend fun joinOcioRoom(code: String) {
        // Codes are sent trimmed and in upper case, so " ab12 " is sent as "AB12".
        upsertRoom(toRoom(server.joinRoom(code.trim().uppercase()), null))
        refreshOcioRoomsAfterJoin()
    }

    /** Leaves at once here; the server call runs behind and puts the room back if it fails. */
    fun leaveOcioRoom() {
        val room = _activeRoom.value ?: return
        // The room leaves the list before the server answers.
        _ocioRooms.update { l -> l.filterNot { it.code == room.code } }
        enterOcio(null, false)
        scope.launch { leaveOcioRoomBody(room) }
    }

    fun closeOcioRoom() {
        val room = _activeRoom.value ?: return
        // Unlike leaving, the room stays in the list until the server has confirmed the close.
        enterOcio(null, false)
        scope.launch {
            try {
                server.ocioAction("close", room.code)
                // On failure the room is still listed, and an Error event reports it.
                _ocioRooms.update { l -> l.filterNot { it.code == room.code } }
            } catch (e: Exception) {
                emit(UiEvent.Type.Error, null, e.message ?: "No se pudo cerrar la sala")
            }
        }
    }

    suspend fun updateOcioRoom(title: String, url: String) {
        val room = _activeRoom.value ?: return
        // The current room is passed as the old value, so its bans stay when the reply has no
        // "bans" key.
        upsertRoom(toRoom(server.updateRoom(room.code, title, url), room))
    }

    suspend fun updatePublicOcio(title: String, url: String, enabled: Boolean): Unit = applyPublic(server.updatePublic(title, url, enabled))

    suspend fun claimPublicOcio(password: String): Unit = applyPublic(server.claimPublic(password))

    /** Acts on the open room, else on the public lobby; bans then reload from the server. */
    suspend fun banLobbyUser(user: String, minutes: Int) {
        // A null code means the public lobby, so the ban goes there, and only the matching list is
        // refreshed.
        val code = _activeRoom.value?.code
        server.ban(user, minutes, code)
        if (code == null) refreshPublic() else refreshOcioRooms()
    }

    suspend fun unbanLobbyUser(user: String) {
        val code = _activeRoom.value?.code
        server.unban(user, code)
        if (code == null) refreshPublic() else refreshOcioRooms()
    }

    suspend fun deleteOcioMessage(messageId: String) {
        server.deleteLobbyMessage(messageId.toLong(), _activeRoom.value?.code)
        _lobby.update { l -> l.filterNot { it.id == messageId } }
    }

    /**
     * A room already listed is left as it is, so restoring cannot create a duplicate.
     */
    internal fun restoreOcioRoom(room: LeisureRoom) {
        _ocioRooms.update { l -> if (l.any { it.code == room.code }) l else l + room }
    }

    internal suspend fun refreshOcioRooms() {
        val old = _ocioRooms.value
        // The old bans of each room are carried over when its row has no "bans" key.
        val rooms = server.ocioList().map { r -> toRoom(r, old.firstOrNull { it.code == r.str("code") }) }
        _ocioRooms.value = rooms
        // The open room is replaced by its fresh copy, or closed when the server no longer lists
        // it.
        _activeRoom.update { a -> a?.let { rooms.firstOrNull { r -> r.code == a.code } } }
    }

    /**
     * This replaces the public room state as a whole with the server's current row.
     */
    private suspend fun refreshPublic() = applyPublic(server.ocioPublic())

    private fun applyPublic(row: JsonObject) {
        // A row without "bans", such as a realtime update of the title, keeps the bans already
        // known.
        val bans = if ("bans" in row) bansOf(row) else _leisure.value.bans
        // For example, a ban on me with until 0 makes mutedUntil Long.MAX_VALUE.
        _leisure.value = LeisureEvent(
            enabled = row.bool("enabled"), url = row.str("url").orEmpty(), title = row.str("title").orEmpty(),
            admin = row.str("admin")?.equals(myUser, true) == true, mutedUntil = mutedUntil(bans), bans = bans,
        )
    }

    /** Replaces the room in the list (or adds it) and in [activeRoom] when it is the open one. */
    private fun upsertRoom(room: LeisureRoom) {
        // Rooms are matched by exact code, since codes are sent in upper case.
        _ocioRooms.update { l -> if (l.any { it.code == room.code }) l.map { if (it.code == room.code) room else it } else l + room }
        _activeRoom.update { a -> if (a?.code == room.code) room else a }
    }

    // --- app update
    /** Never throws: a failed check keeps what was known. */
    fun checkAppUpdate() {
        scope.launch {
            // A newer version sets the update, while no version or one not above this build's
            // VERSION_CODE sets null. When the call fails, onSuccess never runs and the update
            // stays as it was.
            runCatching { server.latestVersion() }.onSuccess { v ->
                _appUpdate.value = v?.takeIf { it.long("version_code") > BuildConfig.VERSION_CODE }?.let {
                    AppUpdate(it.long("version_code").toInt(), it.str("version_name").orEmpty(), it.str("url").orEmpty(),
                        it.str("notes").orEmpty(), it.long("size"), it.str("sha256").orEmpty())
                }
            }
        }
    }

    suspend fun downloadUpdate(): File {
        val update = _appUpdate.value ?: throw IOException("No hay una versión nueva publicada.")
        val dest = updateFile(update)
        // If the download throws, progress stays at the last value and the exception reaches the
        // caller.
        _updateProgress.value = 0f
        // The download and the check both run on IO, because the file can be large.
        withContext(Dispatchers.IO) { downloadAndVerifyUpdate(update, dest) }
        _updateProgress.value = 1f
        return dest
    }

    /**
     * This lets an installer that is already downloaded be used without downloading it again. A
     * file that fails the check is deleted and null is returned.
     */
    fun verifiedUpdateApkOrNull(): File? {
        val update = _appUpdate.value ?: return null
        val file = updateFile(update)
        if (!file.exists()) return null
        return runCatching { verifyUpdateApk(file, update); file }.getOrNull()
    }

    /** Under cacheDir/updates, the FileProvider's cache-path "updates/". */
    private fun updateFile(update: AppUpdate) =
        File(File(context.cacheDir, "updates").apply { mkdirs() }, "murmurapp-${update.versionCode}.apk")

    /** Size and SHA-256 must match the published version; otherwise the file is deleted. */
    internal fun verifyUpdateApk(dest: File, update: AppUpdate) {
        // The file is streamed through the digest, so it is never held in memory whole.
        val md = MessageDigest.getInstance("SHA-256")
        DigestInputStream(dest.inputStream(), md).use { it.copyTo(OutputStream.nullOutputStream()) }
        // Each byte becomes two lowercase hex digits, so 0x0a gives "0a". The compare ignores
        // case, so a published digest in capitals still matches.
        val sha = md.digest().joinToString("") { "%02x".format(it) }
        if (dest.length() != update.size || !sha.equals(update.sha256, true)) {
            dest.delete()
            throw IOException("El instalador no coincide con la versión publicada.")
        }
    }

    /**
     * This never suspends; when a subscriber's buffer is full the event is lost.
     */
    internal fun emit(type: UiEvent.Type, chatId: String?, text: String?) {
        _events.tryEmit(UiEvent(type, chatId, text))
    }

    // --- realtime: rows of every subscribed table
    private suspend fun onRealtime(table: String, type: String, row: JsonObject) {
        // Rows that arrive before sign-in or after sign-out are ignored.
        val me = myUser ?: return
        val del = type.equals("DELETE", true)
        when (table) {
            "messages" -> if (del) {
                // A deleted message leaves the list entirely here, while a delete for everyone
                // made on this phone keeps a stub.
                _messages.update { l -> l.filterNot { it.id == row.long("id").toString() } }
                persist()
            } else if (row.str("sender").equals(me, true) || row.str("recipient").equals(me, true)) {
                onMessage(toMessage(row), type.equals("INSERT", true))
            }
            "chat_reads" -> if (!del && row.str("peer").equals(me, true)) {
                _peerReads.update { it + (row.str("reader").orEmpty() to ChatRead(row.long("last_id"), row.long("at"))) }
            }
            "reactions" -> {
                val id = row.long("id")
                // A DELETE row may carry only the id. Its message and slug then come from the row
                // kept when the reaction was added, and an id never seen is ignored.
                val full = if ("message_id" in row) row else reactionRows[id] ?: return
                if (del) reactionRows.remove(id) else reactionRows[id] = full
                val r = Reaction(full.str("slug").orEmpty(), full.str("username").orEmpty())
                // An INSERT for a reaction already toggled on by react() is skipped, so it does
                // not count twice.
                updateMessage(full.long("message_id").toString()) { m ->
                    m.copy(reactions = if (del) m.reactions - r else if (r in m.reactions) m.reactions else m.reactions + r)
                }
            }
            "friend_requests" -> if (!del) {
                val from = row.str("from_user").orEmpty()
                val to = row.str("to_user").orEmpty()
                // A newer request from the same user replaces the old entry.
                if (to.equals(me, true)) _incoming.update { l -> l.filterNot { it.username.equals(from, true) } + incomingOf(row) }
                if (from.equals(me, true)) _outgoing.update { l -> l.filterNot { it.username.equals(to, true) } + outgoingOf(row) }
            }
            "contacts" -> if (!del && row.str("owner").equals(me, true)) {
                // A new contacts row means a friendship, so any request between the two users is
                // removed from both lists.
                val friend = row.str("friend") ?: return
                _incoming.update { l -> l.filterNot { it.username.equals(friend, true) } }
                _outgoing.update { l -> l.filterNot { it.username.equals(friend, true) } }
                // When the profile fetch fails, a minimal profile is built from the row, using
                // friend_name or else the username.
                val profile = runCatching { server.publicProfile(friend) }.getOrNull()
                    ?: buildJsonObject { put("username", friend); put("display_name", row.str("friend_name") ?: friend) }
                upsertFromUser(profile, friend)
            }
            "lobby_messages", "ocio_messages" -> {
                val code = _activeRoom.value?.code
                if (del) {
                    // A delete counts only when its table matches the current mode: ocio_messages
                    // while a room is open, lobby_messages while in the lobby.
                    if ((table == "ocio_messages") == (code != null)) _lobby.update { l -> l.filterNot { it.id == row.long("id").toString() } }
                } else if (row.str("room_code") == code) {
                    addLobby(toLobbyMessage(row))
                }
            }
            "lobby_bans" -> refreshPublic()
            "ocio_room_bans" -> refreshOcioRooms()
            "ocio_public" -> if (!del) applyPublic(row)
            "ocio_rooms" -> {
                // A row without a code cannot be matched to any room.
                val code = row.str("code") ?: return
                // A deleted room, or one that no longer lists me as a member, is treated as gone.
                val member = !del && row.strings("members").any { it.equals(me, true) }
                if (member) upsertRoom(toRoom(row, _ocioRooms.value.firstOrNull { it.code == code }))
                else {
                    _ocioRooms.update { l -> l.filterNot { it.code == code } }
                    // If the gone room is the open one, Ocio goes back to the hub.
                    if (_activeRoom.value?.code == code) enterOcio(null, false)
                }
            }
        }
    }

    /** A new message from the peer counts as unread (unless its chat is open) and plays its event. */
    private fun onMessage(msg: ChatMessage, insert: Boolean) {
        // This is checked before the merge, which would otherwise already contain the message.
        val isNew = insert && _messages.value.none { it.id == msg.id }
        if (contact(msg.chatId) == null) {
            // A peer's message brings the sender's display name from the row, while my own message
            // to an unknown chat adds a bare contact.
            upsertFromUser(if (msg.fromMe) null else buildJsonObject { put("username", msg.chatId); put("display_name", msg.senderName) }, msg.chatId)
        }
        mergeIncoming(listOf(msg))
        // Updates, my own messages and hidden or cleared messages change the list but count
        // nothing and trigger no event.
        if (!isNew || msg.fromMe || !visible(msg)) return
        // For example, two new messages while another chat is open add 2 to unread.
        if (!msg.chatId.equals(activeChatId, true)) updateContact(msg.chatId) { it.copy(unread = it.unread + 1) }
        // The message id goes along as the event text.
        if (msg.kind == MessageKind.Nudge) emit(UiEvent.Type.Nudge, msg.chatId, msg.id)
        else emit(UiEvent.Type.Info, msg.chatId, msg.id)
    }

    // --- rows to models
    private fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
    /**
     * A missing key or a value that is not an array gives an empty list.
     */
    private fun JsonObject.strings(key: String): List<String> = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    /**
     * A missing value, or one that is not a boolean, reads as false.
     */
    private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * A missing or unknown presence name shows as Offline.
     */
    private fun presenceOf(row: JsonObject) = Presence.entries.firstOrNull { it.name == row.str("presence") } ?: Presence.Offline

    /**
     * The profile is always marked as not a demo, since it comes from a server row.
     */
    private fun toProfile(row: JsonObject) = Profile(
        id = row.str("username").orEmpty(), displayName = row.str("display_name").orEmpty(),
        personalMessage = row.str("personal_message").orEmpty(), presence = presenceOf(row),
        avatarUrl = row.str("avatar_url"), bio = row.str("bio").orEmpty(), isDemo = false,
    )

    /**
     * Local fields of the old contact (unread, muted, pinned and preview) survive, while only the
     * profile fields come from the row.
     */
    private fun toContact(row: JsonObject, old: Contact?): Contact {
        // A row without a username keeps the old id, or "" when there is no old contact.
        val id = row.str("username") ?: old?.id.orEmpty()
        return (old ?: Contact(id, id)).copy(
            id = id, displayName = row.str("display_name") ?: id, personalMessage = row.str("personal_message").orEmpty(),
            presence = presenceOf(row), avatarUrl = row.str("avatar_url"), bio = row.str("bio").orEmpty(),
        )
    }

    /**
     * The name falls back to the username. The false flag marks the request as received.
     */
    private fun incomingOf(r: JsonObject) = FriendRequest(
        r.str("from_user").orEmpty(), r.str("from_name") ?: r.str("from_user").orEmpty(), r.str("from_avatar"), false, r.long("created_at"),
    )

    /**
     * Sent requests carry no avatar, and the true flag marks them as sent by me.
     */
    private fun outgoingOf(r: JsonObject) = FriendRequest(
        r.str("to_user").orEmpty(), r.str("to_name") ?: r.str("to_user").orEmpty(), null, true, r.long("created_at"),
    )

    /** A messages row: the chat is the other user; reactions only when the row carries them. */
    private fun toMessage(row: JsonObject): ChatMessage {
        val sender = row.str("sender").orEmpty()
        val mine = sender.equals(myUser, true)
        // An unknown kind becomes Text. A reply_to of 0 or less means no reply, and a missing
        // reactions array gives an empty list, which mergeIncoming reads as "keep the known ones".
        return ChatMessage(
            id = row.long("id").toString(), chatId = if (mine) row.str("recipient").orEmpty() else sender, fromMe = mine,
            senderName = row.str("sender_name") ?: sender, body = row.str("body").orEmpty(), timestamp = row.long("created_at"),
            kind = MessageKind.entries.firstOrNull { it.name == row.str("kind") } ?: MessageKind.Text,
            fileUrl = row.str("file_url"), fileName = row.str("file_name"), fileMime = row.str("file_mime"),
            fileSize = row.long("file_size"), deleted = row.bool("deleted"),
            replyToId = row.long("reply_to").takeIf { it > 0 }?.toString(), replyBody = row.str("reply_body"),
            replyName = row.str("reply_name"), durationMs = row.long("duration_ms"), senderUsername = sender,
            reactions = row.rows("reactions").map { Reaction(it.str("slug").orEmpty(), it.str("username").orEmpty()) },
        )
    }

    /**
     * A lobby row carries no kind, file or reply fields, and its chat is the room code or "lobby".
     */
    private fun toLobbyMessage(row: JsonObject): ChatMessage {
        val user = row.str("username").orEmpty()
        return ChatMessage(
            id = row.long("id").toString(), chatId = row.str("room_code") ?: "lobby", fromMe = user.equals(myUser, true),
            senderName = row.str("display_name") ?: user, body = row.str("body").orEmpty(), timestamp = row.long("created_at"),
            senderUsername = user,
        )
    }

    /**
     * A ban with an until of 0 means it has no end, which mutedUntil turns into Long.MAX_VALUE.
     */
    private fun bansOf(row: JsonObject) = row.rows("bans").map { LobbyBan(it.str("username").orEmpty(), it.str("display_name").orEmpty(), it.long("until")) }

    /** 0 when not muted, Long.MAX_VALUE when for good. */
    private fun mutedUntil(bans: List<LobbyBan>) =
        bans.firstOrNull { it.user.equals(myUser, true) }?.let { if (it.until == 0L) Long.MAX_VALUE else it.until } ?: 0L

    /**
     * members is a count of the usernames in the row, while the member names list is kept as
     * given.
     */
    private fun toRoom(row: JsonObject, old: LeisureRoom?): LeisureRoom {
        // A row without "bans", such as a realtime room update, keeps the bans already known.
        val bans = if ("bans" in row) bansOf(row) else old?.bans.orEmpty()
        val owner = row.str("owner").orEmpty()
        return LeisureRoom(
            code = row.str("code").orEmpty(), title = row.str("title").orEmpty(), url = row.str("url").orEmpty(),
            owner = owner, ownerName = row.str("owner_name") ?: owner, mine = owner.equals(myUser, true),
            members = row.strings("members").size, memberNames = row.strings("member_names"),
            mutedUntil = mutedUntil(bans), bans = bans,
        )
    }
}
