package com.meldato.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A missing key, JSON null, text or a fractional number all yield 0L.
 */
fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull
    ?: this[key]?.jsonPrimitive?.intOrNull?.toLong() ?: 0L

/** A missing key, JSON null or a nested object or array yields null. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** A failed call to the backend; message is the server's user-facing text. */
class ShhhException(message: String, val status: Int = 0) : java.io.IOException(message)

/**
 * The app's HTTP+JSON client for its backend (a Supabase-style project: auth, rpc, storage and the
 * realtime socket that MurmurRealtime joins). baseUrl and apiKey come from the server settings.
 * Rows are returned as the JSON objects the server sends; the repository maps them.
 */
class ShhhClient(val baseUrl: String, val apiKey: String) {
    /** Access token of the signed-in user, sent as Bearer. */
    var accessToken: String? = null
    var refreshToken: String? = null

    private val root = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val http = HttpClient(OkHttp) {
        install(HttpTimeout) {
            requestTimeoutMillis = 60_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 45_000
        }
        expectSuccess = false
    }
    // downloadToFile is blocking, so it uses OkHttp directly.
    private val plain = OkHttpClient.Builder().readTimeout(45, TimeUnit.SECONDS).build()

    private fun failure(status: Int, text: String): ShhhException = ShhhException(
        runCatching { json.parseToJsonElement(text).jsonObject.str("error") }.getOrNull()
            ?: "El servidor respondió algo inesperado ($status).", status,
    )

    /** One call; a 401 refreshes the session once and repeats it. */
    private suspend fun exchange(url: String, auth: Boolean, setup: HttpRequestBuilder.() -> Unit): HttpResponse {
        suspend fun once() = http.request(url) {
            header("apikey", apiKey)
            if (auth) accessToken?.let { bearerAuth(it) }
            setup()
        }
        var resp = once()
        if (resp.status.value == 401 && auth && refreshToken != null) {
            refresh()
            resp = once()
        }
        if (!resp.status.isSuccess()) throw failure(resp.status.value, resp.bodyAsText())
        return resp
    }

    private suspend fun post(path: String, body: JsonObject, auth: Boolean = true): JsonElement {
        val resp = exchange(root + path, auth) {
            method = HttpMethod.Post
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        return runCatching { json.parseToJsonElement(resp.bodyAsText()) }.getOrDefault(JsonNull)
    }

    private suspend fun rpc(fn: String, args: JsonObjectBuilder.() -> Unit = {}): JsonElement =
        post("/rest/v1/rpc/$fn", buildJsonObject(args))

    private suspend fun rpcList(fn: String, args: JsonObjectBuilder.() -> Unit = {}): List<JsonObject> =
        rpc(fn, args).jsonArray.map { it.jsonObject }

    private suspend fun session(path: String, body: JsonObject): JsonObject =
        post(path, body, auth = false).jsonObject.also {
            accessToken = it.str("access_token")
            refreshToken = it.str("refresh_token")
        }

    // --- session: each returns {access_token, refresh_token, user: profile row} and keeps the tokens
    suspend fun signUp(username: String, password: String, displayName: String): JsonObject = session(
        "/auth/v1/signup",
        buildJsonObject { put("username", username); put("password", password); put("display_name", displayName) },
    )
    suspend fun signIn(username: String, password: String): JsonObject = session(
        "/auth/v1/token?grant_type=password",
        buildJsonObject { put("username", username); put("password", password) },
    )
    suspend fun refresh(): JsonObject = session(
        "/auth/v1/token?grant_type=refresh_token",
        buildJsonObject { put("refresh_token", refreshToken) },
    )

    // --- profiles
    suspend fun updateMe(displayName: String? = null, personalMessage: String? = null, bio: String? = null, presence: String? = null, avatarUrl: String? = null): JsonObject =
        rpc("me_update") {
            displayName?.let { put("display_name", it) }
            personalMessage?.let { put("personal_message", it) }
            bio?.let { put("bio", it) }
            presence?.let { put("presence", it) }
            avatarUrl?.let { put("avatar_url", it) }
        }.jsonObject
    suspend fun publicProfile(username: String): JsonObject = rpc("profile_get") { put("username", username) }.jsonObject

    // --- contacts and requests
    suspend fun contacts(): List<JsonObject> = rpcList("contacts_list")
    suspend fun blockedUsers(): List<JsonObject> = rpcList("blocked_list")
    /** {incoming: [friend_requests rows], outgoing: [...]} */
    suspend fun friendRequests(): JsonObject = rpc("requests_list").jsonObject
    /** Returns the outcome: "sent", "accepted", "exists" or "already". */
    suspend fun sendFriendRequest(username: String): String =
        rpc("request_send") { put("username", username) }.jsonObject.str("status") ?: "sent"
    suspend fun acceptFriendRequest(username: String) { rpc("request_accept") { put("username", username) } }
    suspend fun declineFriendRequest(username: String) { rpc("request_decline") { put("username", username) } }
    suspend fun removeFriend(username: String) { rpc("friend_remove") { put("username", username) } }
    suspend fun block(username: String) { rpc("user_block") { put("username", username) } }
    suspend fun unblock(username: String) { rpc("user_unblock") { put("username", username) } }

    // --- chat messages (messages rows)
    suspend fun sendMessage(
        to: String, kind: String, body: String, replyTo: Long? = null,
        fileUrl: String? = null, fileName: String? = null, fileMime: String? = null, fileSize: Long = 0, durationMs: Long = 0,
    ): JsonObject = rpc("message_send") {
        put("to", to); put("kind", kind); put("body", body)
        replyTo?.let { put("reply_to", it) }
        fileUrl?.let { put("file_url", it) }
        fileName?.let { put("file_name", it) }
        fileMime?.let { put("file_mime", it) }
        put("file_size", fileSize); put("duration_ms", durationMs)
    }.jsonObject
    /** Up to [limit] messages with [peer], older than [before] when given, oldest first. */
    suspend fun chatPage(peer: String, before: Long? = null, limit: Int = 30): List<JsonObject> =
        rpcList("messages_page") { put("peer", peer); before?.let { put("before", it) }; put("limit", limit) }
    suspend fun deleteMessage(id: Long) { rpc("message_delete") { put("id", id) } }
    /** Adds the reaction, or removes it when the same user already reacted with that slug. */
    suspend fun react(messageId: Long, slug: String) { rpc("reaction_toggle") { put("message_id", messageId); put("slug", slug) } }
    suspend fun markRead(peer: String, lastId: Long) { rpc("chat_read") { put("peer", peer); put("last_id", lastId) } }
    /** chat_reads rows where the signed-in user is the peer being read. */
    suspend fun chatReads(): List<JsonObject> = rpcList("reads_list")

    // --- files
    /** Uploads and returns the file's URL. */
    suspend fun upload(bytes: ByteArray, name: String, mime: String): String {
        val path = "/storage/v1/object/files/${UUID.randomUUID()}/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val resp = exchange(root + path, auth = true) {
            method = HttpMethod.Post
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }
        return json.parseToJsonElement(resp.bodyAsText()).jsonObject.str("url")
            ?: throw ShhhException("El servidor no devolvió la dirección del archivo.")
    }
    suspend fun download(url: String): ByteArray = exchange(url, auth = true) {}.readRawBytes()
    /** Blocking download with progress from 0 to 1; throws when fewer than [size] bytes arrive. */
    fun downloadToFile(url: String, dest: java.io.File, size: Long, onProgress: (Float) -> Unit) {
        val request = Request.Builder().url(url).header("apikey", apiKey)
            .apply { accessToken?.let { header("Authorization", "Bearer $it") } }.build()
        plain.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw failure(resp.code, resp.body?.string().orEmpty())
            var got = 0L
            resp.body!!.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        if (size > 0) onProgress((got.toFloat() / size).coerceAtMost(1f))
                    }
                }
            }
            if (got < size) throw java.io.IOException("unexpected end of stream: $got of $size bytes")
        }
    }

    // --- lobby (roomCode null is the public lobby, else that room's chat and bans)
    suspend fun lobbyMessages(roomCode: String? = null): List<JsonObject> =
        rpcList("lobby_list") { roomCode?.let { put("room_code", it) } }
    suspend fun sendLobby(body: String, roomCode: String? = null): JsonObject =
        rpc("lobby_send") { put("body", body); roomCode?.let { put("room_code", it) } }.jsonObject
    /** minutes <= 0 is permanent. */
    suspend fun ban(username: String, minutes: Int, roomCode: String? = null) {
        rpc("lobby_ban") { put("username", username); put("minutes", minutes); roomCode?.let { put("room_code", it) } }
    }
    suspend fun unban(username: String, roomCode: String? = null) {
        rpc("lobby_unban") { put("username", username); roomCode?.let { put("room_code", it) } }
    }
    suspend fun deleteLobbyMessage(id: Long, roomCode: String? = null) {
        rpc("lobby_delete") { put("id", id); roomCode?.let { put("room_code", it) } }
    }

    // --- Ocio: the public room and my rooms
    /** ocio_public row plus bans: [lobby_bans rows]. */
    suspend fun ocioPublic(): JsonObject = rpc("ocio_public_get").jsonObject
    suspend fun claimPublic(password: String): JsonObject = rpc("ocio_public_claim") { put("password", password) }.jsonObject
    suspend fun updatePublic(title: String, url: String, enabled: Boolean): JsonObject =
        rpc("ocio_public_update") { put("title", title); put("url", url); put("enabled", enabled) }.jsonObject
    /** ocio_rooms rows the user belongs to (each with bans: [ocio_room_bans rows]). */
    suspend fun ocioList(): List<JsonObject> {
        val rows = rpcList("ocio_list")
        // One row per room code, in the server's order.
        return ShhhClientOcioListGrouping(rows.map { it.str("code").orEmpty() }).eachCount().keys
            .map { code -> rows.first { it.str("code").orEmpty() == code } }
    }
    suspend fun createRoom(title: String, url: String): JsonObject =
        rpc("ocio_create") { put("title", title); put("url", url) }.jsonObject
    suspend fun joinRoom(code: String): JsonObject = rpc("ocio_join") { put("code", code) }.jsonObject
    suspend fun updateRoom(code: String, title: String, url: String): JsonObject =
        rpc("ocio_update") { put("code", code); put("title", title); put("url", url) }.jsonObject
    /** action "leave" or "close". */
    suspend fun ocioAction(action: String, code: String) { rpc("ocio_action") { put("action", action); put("code", code) } }

    // --- push and updates
    suspend fun registerPushToken(token: String) { rpc("push_token") { put("token", token) } }
    /** {version_code, version_name, url, notes, size, sha256}, or null when none is published. */
    suspend fun latestVersion(): JsonObject? = rpc("app_version") as? JsonObject
}
