// A small in-memory stand-in for the app's backend (the real one cannot be had here): only the auth, rpc,
// storage and realtime endpoints that ShhhClient and MurmurRealtime call (see the backend contract), plus
// the Matrix endpoints, which MatrixStub answers. Used by the tests and the README's start example.
package stubs

import com.meldato.app.data.long
import com.meldato.app.data.str
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The apikey of the app's server_key setting. */
private const val API_KEY = "murmur-local-key"
private const val NOT_HOST = "Solo el anfitrión puede hacer eso"
private val PROFILE_FIELDS = setOf("display_name", "personal_message", "bio", "presence", "avatar_url")

private fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Collection<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

private fun row(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to el(v) })
private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + row(*pairs))
private fun now() = System.currentTimeMillis()
private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The backend stand-in: an HTTP+WebSocket server on 127.0.0.1 whose answers come from its in-memory state. */
class StubServer(private val adminPassword: String = "murmur-admin") {
    val matrix = MatrixStub()
    private val server = MockWebServer()
    val url: String get() = "http://127.0.0.1:${server.port}"

    private class Fail(val status: Int, message: String) : Exception(message)
    private class Room(val code: String, var title: String, var url: String, val owner: String, val members: MutableList<String>)

    private val lock = Object()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val users = mutableMapOf<String, JsonObject>()        // lowercase username -> profile row
    private val hashes = mutableMapOf<String, String>()           // lowercase username -> salted SHA-256 of the password
    private val tokens = mutableMapOf<String, String>()           // access token -> username
    private val refreshes = mutableMapOf<String, String>()        // refresh token -> username
    private val friends = mutableSetOf<Pair<String, String>>()    // (owner, friend), one per direction
    private val blocks = mutableSetOf<Pair<String, String>>()     // (blocker, blocked)
    private val requests = mutableListOf<JsonObject>()            // friend_requests rows
    private val messages = mutableListOf<JsonObject>()
    private val reactions = mutableListOf<JsonObject>()
    private val reads = mutableMapOf<Pair<String, String>, JsonObject>() // (reader, peer) -> chat_reads row
    private val lobby = mutableListOf<JsonObject>()               // lobby_messages, and ocio_messages with room_code
    private val bans = mutableListOf<JsonObject>()                // lobby_bans, and ocio_room_bans with room_code
    private var public = row("id" to 1, "enabled" to false, "url" to "", "title" to "", "admin" to null)
    private val rooms = mutableMapOf<String, Room>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>() // storage key -> (mime, bytes)
    private var release: JsonObject? = null
    private val pushes = mutableMapOf<String, MutableList<String>>()
    private val sockets = mutableMapOf<WebSocket, String>()       // joined realtime sockets -> username
    private var nextId = 1L

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                if (path.startsWith("/_matrix/") || path.startsWith("/.well-known/matrix/")) return matrix.dispatch(request, url)
                return try {
                    synchronized(lock) { route(request, path) }
                } catch (e: Fail) {
                    reply(e.status, row("error" to e.message))
                } catch (e: Exception) {
                    reply(400, row("error" to "Pedido inválido"))
                }
            }
        }
    }

    fun shutdown() = server.shutdown()

    /** FCM tokens the user registered with push_token. */
    fun pushTokens(username: String): List<String> = synchronized(lock) { pushes[username.lowercase()].orEmpty().toList() }

    /** Publishes a release for app_version; [sha256] null means the bytes' real digest. */
    fun publishRelease(versionCode: Int, versionName: String, bytes: ByteArray, notes: String = "", sha256: String? = null) = synchronized(lock) {
        val key = "releases/app-$versionCode.apk"
        files[key] = "application/vnd.android.package-archive" to bytes
        release = row(
            "version_code" to versionCode, "version_name" to versionName, "url" to "$url/storage/v1/object/$key",
            "notes" to notes, "size" to bytes.size, "sha256" to (sha256 ?: digest(bytes)),
        )
    }

    private fun fail(status: Int, message: String): Nothing = throw Fail(status, message)
    private fun reply(status: Int, body: JsonElement) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun body(request: RecordedRequest) = json.parseToJsonElement(request.body.readUtf8().ifBlank { "{}" }).jsonObject

    private fun route(request: RecordedRequest, path: String): MockResponse {
        val requestUrl = request.requestUrl!!
        if (request.method == "GET" && path.startsWith("/storage/v1/object/")) {
            val (mime, bytes) = files[path.removePrefix("/storage/v1/object/")] ?: fail(404, "No existe ese archivo")
            return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
        }
        val socket = path == "/realtime/v1/websocket"
        if ((if (socket) requestUrl.queryParameter("apikey") else request.getHeader("apikey")) != API_KEY) fail(401, "Clave del proyecto inválida")
        if (socket) return MockResponse().withWebSocketUpgrade(Realtime())
        if (path == "/auth/v1/signup") return reply(200, signUp(body(request)))
        if (path == "/auth/v1/token") return reply(200, token(requestUrl.queryParameter("grant_type"), body(request)))
        val me = tokens[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: fail(401, "La sesión venció. Volvé a entrar.")
        if (path.startsWith("/rest/v1/rpc/")) return reply(200, rpc(path.removePrefix("/rest/v1/rpc/"), me, body(request)))
        if (request.method == "POST" && path.startsWith("/storage/v1/object/files/")) {
            val key = path.removePrefix("/storage/v1/object/")
            files[key] = (request.getHeader("Content-Type") ?: "application/octet-stream") to request.body.readByteArray()
            return reply(200, row("url" to "$url/storage/v1/object/$key"))
        }
        fail(404, "No existe")
    }

    // --- auth

    private fun hash(username: String, password: String) = digest("${username.lowercase()}:$password".toByteArray())

    private fun session(username: String): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[access] = username
        refreshes[refresh] = username
        return row("access_token" to access, "refresh_token" to refresh, "user" to users[username.lowercase()])
    }

    private fun signUp(b: JsonObject): JsonObject {
        val name = b.str("username").orEmpty()
        if (!Regex("[A-Za-z0-9_]{3,24}").matches(name)) fail(400, "El usuario lleva letras, números y _, de 3 a 24 caracteres")
        if (b.str("password").orEmpty().length < 6) fail(400, "La contraseña necesita al menos 6 caracteres")
        if (name.lowercase() in users) fail(400, "Ese usuario ya existe")
        users[name.lowercase()] = row(
            "id" to UUID.randomUUID().toString(), "username" to name, "display_name" to (b.str("display_name")?.ifBlank { null } ?: name),
            "personal_message" to "", "bio" to "", "presence" to "Online", "avatar_url" to null,
        )
        hashes[name.lowercase()] = hash(name, b.str("password").orEmpty())
        return session(name)
    }

    private fun token(grant: String?, b: JsonObject): JsonObject = when (grant) {
        "password" -> {
            val key = b.str("username").orEmpty().lowercase()
            if (hashes[key] != hash(key, b.str("password").orEmpty())) fail(400, "Usuario o contraseña incorrectos")
            session(name(users.getValue(key)))
        }
        "refresh_token" -> session(b.str("refresh_token")?.let { refreshes.remove(it) } ?: fail(401, "La sesión venció. Volvé a entrar."))
        else -> fail(400, "grant_type desconocido")
    }

    // --- rows and who sees them

    private fun user(username: String?): JsonObject = username?.let { users[it.lowercase()] } ?: fail(404, "No existe ese usuario")
    private fun name(profile: JsonObject) = profile.str("username")!!
    private fun display(username: String) = users.getValue(username.lowercase()).str("display_name")

    /** Invisible is shown to others as Offline. */
    private fun view(profile: JsonObject, viewer: String) =
        if (name(profile) != viewer && profile.str("presence") == "Invisible") profile.with("presence" to "Offline") else profile

    private fun parties(m: JsonObject) = listOf(m.str("sender")!!, m.str("recipient")!!)
    private fun chat(a: String, b: String) = messages.filter { parties(it).toSet() == setOf(a, b) }
    private fun roomRow(r: Room) = row(
        "code" to r.code, "title" to r.title, "url" to r.url, "owner" to r.owner, "owner_name" to display(r.owner),
        "members" to r.members, "member_names" to r.members.map(::display),
    )

    /** The room [code] that [me] belongs to; null for the public lobby. */
    private fun room(code: String?, me: String): Room? = code?.let {
        val room = rooms[it.uppercase()] ?: fail(404, "No existe esa sala")
        if (me !in room.members) fail(403, "No estás en esa sala")
        room
    }

    private fun requireHost(code: String?, me: String) {
        if ((room(code, me)?.owner ?: public.str("admin")) != me) fail(403, NOT_HOST)
    }

    /** Who sees a lobby or room row: every signed-in user (null), or the room's members. */
    private fun audience(code: String?, me: String) = room(code, me)?.members?.toList()
    private fun scoped(code: String?, vararg pairs: Pair<String, Any?>) = row(*pairs).let { if (code == null) it else it.with("room_code" to code) }
    private fun activeBans(code: String?) = bans.filter { it.str("room_code") == code && (it.long("until") == 0L || it.long("until") > now()) }

    /** Sends a postgres_changes frame to the joined sockets of [to] (null: all of them). */
    private fun push(table: String, type: String, record: JsonObject, to: Collection<String>?) {
        val deleted = type == "DELETE"
        val frame = row(
            "topic" to "realtime:murmur", "event" to "postgres_changes", "ref" to null,
            "payload" to row(
                "data" to row(
                    "table" to table, "type" to type, "record" to if (deleted) row() else record,
                    "old_record" to if (deleted) record else JsonObject(record.filterKeys { it == "id" || it == "code" }),
                ),
            ),
        ).toString()
        // Every socket that has joined gets the frame, whatever topic it joined, and the frame
        // always carries the topic realtime:murmur. Phoenix delivers a message only to sockets
        // that joined that message's topic.
        sockets.forEach { (ws, user) -> if (to == null || user in to) ws.send(frame) }
    }

    private fun befriend(a: String, b: String) {
        for ((owner, friend) in listOf(a to b, b to a)) {
            friends += owner to friend
            push("contacts", "INSERT", row("owner" to owner, "friend" to friend, "friend_name" to display(friend)), listOf(owner))
        }
    }

    private fun requestSend(me: String, other: String): String {
        if (other == me) fail(400, "No podés agregarte a vos mismo")
        if (me to other in blocks || other to me in blocks) fail(403, "No podés agregar a ese usuario")
        if (me to other in friends) return "already"
        if (requests.any { it.str("from_user") == me && it.str("to_user") == other }) return "exists"
        if (requests.removeAll { it.str("from_user") == other && it.str("to_user") == me }) {
            befriend(me, other)
            return "accepted"
        }
        val r = row(
            "id" to nextId++, "from_user" to me, "from_name" to display(me), "to_user" to other, "to_name" to display(other),
            "from_avatar" to user(me)["avatar_url"], "created_at" to now(),
        )
        requests += r
        push("friend_requests", "INSERT", r, listOf(me, other))
        return "sent"
    }

    // --- rpc

    private fun rpc(fn: String, me: String, b: JsonObject): JsonElement {
        val code = b.str("room_code")
        val other by lazy { name(user(b.str("username"))) }
        val ok = row()
        return when (fn) {
            "me_update" -> JsonObject(user(me) + b.filterKeys { it in PROFILE_FIELDS }).also { users[me.lowercase()] = it }
            "profile_get" -> view(user(b.str("username")), me)
            "contacts_list" -> el(friends.filter { it.first == me }.map { view(user(it.second), me) })
            "blocked_list" -> el(blocks.filter { it.first == me }.map { view(user(it.second), me) })
            "requests_list" -> row(
                "incoming" to requests.filter { it.str("to_user") == me },
                "outgoing" to requests.filter { it.str("from_user") == me },
            )
            "request_send" -> row("status" to requestSend(me, other))
            "request_accept" -> ok.also {
                if (!requests.removeAll { it.str("from_user") == other && it.str("to_user") == me }) fail(404, "No hay una solicitud de ese usuario")
                befriend(me, other)
            }
            "request_decline" -> ok.also { requests.removeAll { it.str("from_user") == other && it.str("to_user") == me } }
            "friend_remove" -> ok.also { friends -= setOf(me to other, other to me) }
            "user_block" -> ok.also {
                blocks += me to other
                friends -= setOf(me to other, other to me)
                requests.removeAll { setOf(it.str("from_user"), it.str("to_user")) == setOf(me, other) }
            }
            "user_unblock" -> ok.also { blocks -= me to other }
            "message_send" -> {
                val to = name(user(b.str("to")))
                if (me to to in blocks || to to me in blocks) fail(403, "No podés escribirle a este usuario")
                val quoted = chat(me, to).firstOrNull { it.long("id") == b.long("reply_to") }
                val m = row(
                    "id" to nextId++, "sender" to me, "recipient" to to, "sender_name" to display(me), "body" to b.str("body").orEmpty(),
                    "kind" to (b.str("kind") ?: "Text"), "file_url" to b.str("file_url"), "file_name" to b.str("file_name"),
                    "file_mime" to b.str("file_mime"), "file_size" to b.long("file_size"), "duration_ms" to b.long("duration_ms"),
                    "reply_to" to quoted?.long("id"), "reply_body" to quoted?.str("body"), "reply_name" to quoted?.str("sender_name"),
                    "deleted" to false, "created_at" to now(),
                )
                messages += m
                push("messages", "INSERT", m, parties(m))
                m
            }
            "messages_page" -> {
                val before = b.long("before").takeIf { it > 0 } ?: Long.MAX_VALUE
                el(chat(me, name(user(b.str("peer")))).filter { it.long("id") < before }.takeLast(b.long("limit").toInt().takeIf { it > 0 } ?: 30))
            }
            "message_delete" -> ok.also {
                val i = messages.indexOfFirst { it.long("id") == b.long("id") && me in parties(it) }
                if (i < 0) fail(404, "No existe ese mensaje")
                if (messages[i].str("sender") != me) fail(403, "Solo podés borrar tus mensajes")
                messages[i] = messages[i].with("deleted" to true, "body" to "", "file_url" to null, "file_name" to null, "file_mime" to null)
                push("messages", "UPDATE", messages[i], parties(messages[i]))
            }
            "reaction_toggle" -> ok.also {
                val m = messages.firstOrNull { it.long("id") == b.long("message_id") && me in parties(it) } ?: fail(404, "No existe ese mensaje")
                val slug = b.str("slug").orEmpty()
                val old = reactions.firstOrNull { it.long("message_id") == m.long("id") && it.str("username") == me && it.str("slug") == slug }
                if (old != null) {
                    reactions -= old
                    push("reactions", "DELETE", old, parties(m))
                } else {
                    val r = row("id" to nextId++, "message_id" to m.long("id"), "username" to me, "slug" to slug)
                    reactions += r
                    push("reactions", "INSERT", r, parties(m))
                }
            }
            "chat_read" -> ok.also {
                val peer = name(user(b.str("peer")))
                val r = row("reader" to me, "peer" to peer, "last_id" to b.long("last_id"), "at" to now())
                push("chat_reads", if (reads.put(me to peer, r) == null) "INSERT" else "UPDATE", r, listOf(me, peer))
            }
            "reads_list" -> el(reads.values.filter { it.str("peer") == me })
            "lobby_list" -> room(code, me)?.code.let { c -> el(lobby.filter { it.str("room_code") == c }) }
            "lobby_send" -> {
                val room = room(code, me)
                if (activeBans(room?.code).any { it.str("username") == me }) fail(403, "Estás silenciado")
                val r = scoped(room?.code, "id" to nextId++, "username" to me, "display_name" to display(me), "body" to b.str("body").orEmpty(), "created_at" to now())
                lobby += r
                push(if (room == null) "lobby_messages" else "ocio_messages", "INSERT", r, audience(room?.code, me))
                r
            }
            "lobby_ban" -> ok.also {
                requireHost(code, me)
                val c = room(code, me)?.code
                val old = bans.firstOrNull { it.str("room_code") == c && it.str("username") == other }
                val minutes = b.long("minutes")
                val r = scoped(
                    c, "id" to (old?.long("id") ?: nextId++), "username" to other, "display_name" to display(other),
                    "until" to if (minutes <= 0) 0L else now() + minutes * 60_000,
                )
                old?.let { bans -= it }
                bans += r
                push(if (c == null) "lobby_bans" else "ocio_room_bans", if (old == null) "INSERT" else "UPDATE", r, audience(c, me))
            }
            "lobby_unban" -> ok.also {
                requireHost(code, me)
                val c = room(code, me)?.code
                bans.filter { it.str("room_code") == c && it.str("username") == other }.forEach {
                    bans -= it
                    push(if (c == null) "lobby_bans" else "ocio_room_bans", "DELETE", it, audience(c, me))
                }
            }
            "lobby_delete" -> ok.also {
                requireHost(code, me)
                val c = room(code, me)?.code
                val m = lobby.firstOrNull { it.long("id") == b.long("id") && it.str("room_code") == c } ?: fail(404, "No existe ese mensaje")
                lobby -= m
                push(if (c == null) "lobby_messages" else "ocio_messages", "DELETE", m, audience(c, me))
            }
            "ocio_public_get" -> public.with("bans" to activeBans(null))
            "ocio_public_claim" -> {
                if (b.str("password") != adminPassword) fail(403, "Clave incorrecta")
                public = public.with("admin" to me)
                push("ocio_public", "UPDATE", public, null)
                public
            }
            "ocio_public_update" -> {
                requireHost(null, me)
                public = public.with("title" to b.str("title").orEmpty(), "url" to b.str("url").orEmpty(), "enabled" to (b["enabled"]?.jsonPrimitive?.booleanOrNull == true))
                push("ocio_public", "UPDATE", public, null)
                public
            }
            "ocio_list" -> el(rooms.values.filter { me in it.members }.map { roomRow(it).with("bans" to activeBans(it.code)) })
            "ocio_create" -> {
                var c: String
                do {
                    c = (1..6).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random() }.joinToString("")
                } while (c in rooms)
                val room = Room(c, b.str("title").orEmpty(), b.str("url").orEmpty(), me, mutableListOf(me))
                rooms[c] = room
                push("ocio_rooms", "INSERT", roomRow(room), room.members)
                roomRow(room)
            }
            "ocio_join" -> {
                val room = rooms[b.str("code").orEmpty().uppercase()] ?: fail(404, "No existe esa sala")
                if (me !in room.members) {
                    room.members += me
                    push("ocio_rooms", "UPDATE", roomRow(room), room.members)
                }
                roomRow(room)
            }
            "ocio_update" -> {
                val room = room(b.str("code"), me)!!
                if (room.owner != me) fail(403, NOT_HOST)
                room.title = b.str("title").orEmpty()
                room.url = b.str("url").orEmpty()
                push("ocio_rooms", "UPDATE", roomRow(room), room.members)
                roomRow(room)
            }
            "ocio_action" -> ok.also {
                val room = room(b.str("code"), me)!!
                when (b.str("action")) {
                    "leave" -> {
                        room.members -= me
                        push("ocio_rooms", "UPDATE", roomRow(room), room.members)
                        push("ocio_rooms", "DELETE", row("code" to room.code), listOf(me))
                    }
                    "close" -> {
                        if (room.owner != me) fail(403, NOT_HOST)
                        push("ocio_rooms", "DELETE", row("code" to room.code), room.members)
                        rooms -= room.code
                        lobby.removeAll { it.str("room_code") == room.code }
                        bans.removeAll { it.str("room_code") == room.code }
                    }
                    else -> fail(400, "Acción desconocida")
                }
            }
            "push_token" -> ok.also {
                val list = pushes.getOrPut(me.lowercase()) { mutableListOf() }
                b.str("token")?.takeIf { it !in list }?.let { list += it }
            }
            "app_version" -> release ?: JsonNull
            else -> fail(404, "No existe la función $fn")
        }
    }

    /** The realtime socket: Phoenix v1 join and heartbeat replies; changes come from [push]. */
    private inner class Realtime : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                // Only phx_join and heartbeat get a reply. Any other event, including phx_leave,
                // is dropped with no reply, and the socket stays in sockets and keeps receiving
                // frames. Phoenix answers phx_leave with an ok reply and stops delivering that
                // topic. The join here never checks the topic; it only looks up the access token.
                val status = when (msg.str("event")) {
                    "phx_join" -> tokens[msg["payload"]?.jsonObject?.str("access_token").orEmpty()]?.let { sockets[webSocket] = it; "ok" } ?: "error"
                    "heartbeat" -> "ok"
                    else -> return
                }
                val response = if (status == "ok") row() else row("reason" to "Token inválido")
                webSocket.send(row("topic" to msg["topic"], "event" to "phx_reply", "ref" to msg["ref"], "payload" to row("status" to status, "response" to response)).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets -= webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { sockets -= webSocket }
        }
    }

    companion object {
        private var shared: StubServer? = null

        /** Starts a stub on 127.0.0.1:[port] (0: a free port). */
        fun start(port: Int = 0): StubServer =
            StubServer().also { it.server.start(InetAddress.getByName("127.0.0.1"), port) }

        /** One stub per JVM on 54321, the port of the app's server_url setting. */
        @Synchronized
        fun shared(): StubServer = shared ?: start(54321).also { shared = it }
    }
}

/** Runs the stub alone (port from args[0], default 54321) until the process is stopped. */
fun main(args: Array<String>) {
    val stub = StubServer.start(args.firstOrNull()?.toInt() ?: 54321)
    println(stub.url)
    Thread.currentThread().join()
}
