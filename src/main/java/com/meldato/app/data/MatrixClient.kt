/*
 * Implements the small part of the Matrix client-server API the app uses, directly over a Ktor
 * HTTP client. login() or restore() must run first, because they fill the homeserver, user id,
 * access token and device id that every later request reads. sync() is meant to be called in a
 * loop: each response replaces nextBatch, and that token is sent as "since" on the next call. The
 * send, room and status methods are independent calls that share the same session fields. Most
 * failures surface as MatrixException with a user-facing Spanish message; fetchProfile() and
 * typing() instead swallow their errors.
 */
package com.meldato.app.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Matrix client-server API (v3), hecho a mano sobre Ktor. Solo implementamos
 * lo que la app necesita:
 *
 *  - login con usuario/contraseña (con descubrimiento del homeserver vía
 *    .well-known, así puedes entrar con @usuario:servidor.example aunque su
 *    servidor esté en otro dominio),
 *  - sync (polling) para mensajes, presencia y nudges,
 *  - enviar m.text y nudges (con un campo propio com.meldato.nudge),
 *  - crear un chat directo 1:1,
 *  - estado: displayname, presence + status_msg, y typing.
 */
class MatrixClient {
    /**
     * Shared parser configuration for every response body read below.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * The 45-second request and socket timeouts sit above sync's default 30-second server-side
     * wait, so a normal long-poll finishes before the client gives up.
     */
    val http = HttpClient(OkHttp) {
        install(HttpTimeout) {
            requestTimeoutMillis = 45_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 45_000
        }
        // Non-2xx responses do not throw here, so each method checks resp.status itself and builds
        // its own message.
        expectSuccess = false
    }

    // --- estado de sesión ---
    var homeserver: String = "https://matrix.org"
        private set
    var userId: String = ""
        private set
    var accessToken: String = ""
        private set
    var deviceId: String = ""
        private set
    /** Token de paginación del sync devuelto por el servidor. */
    var nextBatch: String? = null

    /**
     * Loads a saved session without any network call; passing the stored nextBatch lets the next
     * sync continue incrementally instead of starting over.
     */
    fun restore(homeserver: String, userId: String, accessToken: String, deviceId: String, nextBatch: String?) {
        this.homeserver = homeserver.trimEnd(*charArrayOf())
        this.userId = userId
        this.accessToken = accessToken
        this.deviceId = deviceId
        this.nextBatch = nextBatch
    }

    // ---------------- Login ----------------

    data class LoginResult(val userId: String, val displayName: String, val avatarUrl: String?)

    /**
     * @param userInput "tu usuario" o "@user:servidor.example".
     * @param password contraseña de la cuenta de Matrix.
     * @param homeserverInput opcional; si lo das, se usa en vez de adivinar.
     */
    suspend fun login(userInput: String, password: String, homeserverInput: String): LoginResult {
        val (localpart, domainFromMxid) = splitUser(userInput)
        /**
         * Host priority is an explicit homeserver, then the domain from the user id, then
         * matrix.org.
         */
        val baseHost = homeserverInput.takeIf { it.isNotBlank() }?.trim()
            ?: domainFromMxid
            ?: "matrix.org"

        /**
         * The discovered base URL is stored before the login request, because that request is
         * built from it.
         */
        homeserver = discover(baseHost).trimEnd(*charArrayOf())

        val body = buildJsonObject {
            put("type", "m.login.password")
            putJsonObject("identifier") {
                put("type", "m.id.user")
                put("user", localpart)
            }
            put("password", password)
            put("initial_device_display_name", "Murmurapp")
        }

        val resp = http.post("$homeserver/_matrix/client/v3/login") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val text = resp.bodyAsText()
        /**
         * The body is parsed before the status check, so a non-JSON reply fails with the generic
         * message even when the status is an error.
         */
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: throw MatrixException("El servidor respondió algo inesperado.")

        if (!resp.status.isSuccess()) {
            val err = obj["error"]?.jsonPrimitive?.contentOrNull
            // Two known errcodes get fixed messages; otherwise the server's "error" text is used,
            // falling back to the HTTP status code.
            throw MatrixException(
                when (obj["errcode"]?.jsonPrimitive?.contentOrNull) {
                    "M_FORBIDDEN" -> "Usuario o contraseña incorrectos."
                    "M_USER_DEACTIVATED" -> "Esa cuenta está desactivada."
                    else -> err ?: "No se pudo iniciar sesión (${resp.status.value})."
                }
            )
        }

        /**
         * user_id and access_token are required, and a missing one aborts login; device_id may be
         * absent and becomes empty.
         */
        userId = obj.str("user_id") ?: throw MatrixException("El servidor no devolvió un usuario.")
        accessToken = obj.str("access_token") ?: throw MatrixException("El servidor no devolvió token.")
        deviceId = obj.str("device_id").orEmpty()
        /**
         * Clearing the token makes the first sync after login a full initial sync.
         */
        nextBatch = null

        val profile = fetchProfile(userId)
        /**
         * The server's display name wins, and the localpart is the fallback; the avatar stays null
         * when the profile has none.
         */
        return LoginResult(userId, profile.first ?: localpart, profile.second)
    }

    // ---------------- Sync ----------------

    /** Hace un sync (long-poll). timeoutMs controla cuánto espera el servidor por nuevos eventos. */
    suspend fun sync(timeoutMs: Long = 30_000): JsonObject {
        val resp = http.get("$homeserver/_matrix/client/v3/sync") {
            bearerAuth(accessToken)
            // With no token the server answers at once with a full snapshot; only incremental
            // syncs wait up to timeoutMs for new events.
            parameter("timeout", if (nextBatch == null) 0L else timeoutMs)
            nextBatch?.let { parameter("since", it) }
        }
        val text = resp.bodyAsText()
        if (!resp.status.isSuccess()) {
            throw MatrixException("Sync falló (${resp.status.value}).")
        }
        // A non-JSON body on a successful status raises the parser's exception rather than
        // MatrixException.
        val obj = json.parseToJsonElement(text).jsonObject
        // If the response lacks next_batch this becomes null, so the following call is again an
        // immediate initial sync.
        nextBatch = obj.str("next_batch")
        return obj
    }

    // ---------------- Enviar ----------------

    suspend fun sendText(roomId: String, body: String) {
        val content = buildJsonObject {
            put("", "m.text")
            put("body", body)
        }
        sendEvent(roomId, "m.room.message", content)
    }

    /** "Zumbido" estilo MSN: m.notice con un campo propio. */
    suspend fun sendNudge(roomId: String, fromName: String) {
        val content = buildJsonObject {
            put("", "m.notice")
            put("body", "$fromName te envió un zumbido")
            // The extra boolean rides inside the message content, so other clients still show the
            // body text as a notice.
            put("com.meldato.nudge", true)
        }
        sendEvent(roomId, "m.room.message", content)
    }

    // ---------------- Salas ----------------

    /** Crea un chat directo 1:1 con [mxid]. */
    suspend fun createDirectRoom(mxid: String): String {
        val body = buildJsonObject {
            // Combined with the preset and the single invite, this asks the server for a private
            // 1:1 room flagged as direct.
            put("is_direct", true)
            put("preset", "trusted_private_chat")
            put("invite", JsonArray(listOf(JsonPrimitive(mxid))))
        }
        val resp = http.post("$homeserver/_matrix/client/v3/createRoom") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        // Parsing happens before the status check, so an error reply that isn't a JSON object
        // throws the parser's exception instead of the fallback message.
        val obj = json.parseToJsonElement(resp.bodyAsText()).jsonObject
        if (!resp.status.isSuccess()) {
            throw MatrixException(obj.str("error") ?: "No se pudo crear el chat.")
        }
        return obj.str("room_id") ?: throw MatrixException("Sin room_id")
    }

    suspend fun join(roomId: String) {
        // Room ids contain reserved characters, so they are percent-encoded: "!abc:example.org"
        // becomes "%21abc%3Aexample.org".
        val id = URLEncoder.encode(roomId, Charsets.UTF_8.name())
        val resp = http.post("$homeserver/_matrix/client/v3/join/$id") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // The join endpoint takes a JSON body, so an empty object is sent.
            setBody("{}")
        }
        if (!resp.status.isSuccess()) {
            // The error body is parsed leniently; an unreadable body still yields the fallback
            // message.
            val o = runCatching { json.parseToJsonElement(resp.bodyAsText()).jsonObject }.getOrNull()
            throw MatrixException(o?.str("error") ?: "No se pudo unir al chat.")
        }
    }

    // ---------------- Estado ----------------

    suspend fun setDisplayName(name: String) {
        // The user id's "@" and ":" are percent-encoded before going into the path.
        val uid = URLEncoder.encode(userId, Charsets.UTF_8.name())
        val body = buildJsonObject { put("displayname", name) }
        val resp = http.put("$homeserver/_matrix/client/v3/profile/$uid/displayname") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        if (!resp.status.isSuccess()) {
            val o = runCatching { json.parseToJsonElement(resp.bodyAsText()).jsonObject }.getOrNull()
            throw MatrixException(o?.str("error") ?: "No se pudo cambiar el nombre (${resp.status.value}).")
        }
    }

    suspend fun setPresence(presence: String, statusMsg: String?) {
        val body = buildJsonObject {
            put("presence", presence)
            // A null statusMsg is written as JSON null.
            put("status_msg", statusMsg)
        }
        val resp = http.put("$homeserver/_matrix/client/v3/presence/$userId/status") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        if (!resp.status.isSuccess()) {
            val o = runCatching { json.parseToJsonElement(resp.bodyAsText()).jsonObject }.getOrNull()
            throw MatrixException(o?.str("error") ?: "No se pudo cambiar el estado (${resp.status.value}).")
        }
    }

    suspend fun fetchProfile(mxid: String): Pair<String?, String?> {
        // Any failure, whether network or parsing, gives (null, null), so callers such as login
        // always get a result.
        return try {
            val resp = http.get("$homeserver/_matrix/client/v3/profile/$mxid") {
                // The token is attached only when a session exists, so the call can also be made
                // without one.
                if (accessToken.isNotBlank()) bearerAuth(accessToken)
            }
            val obj = json.parseToJsonElement(resp.bodyAsText()).jsonObject
            // First is the display name and second the avatar URL; an error body without these
            // fields also yields nulls.
            obj.str("displayname") to obj.str("avatar_url")
        } catch (e: Exception) {
            null to null
        }
    }

    suspend fun typing(roomId: String, typing: Boolean) {
        val body = buildJsonObject {
            put("typing", typing)
            // The server treats the typing flag as expiring after 8,000 ms unless it is sent
            // again.
            put("timeout", 8_000)
        }
        // Failures are ignored, and the response status is not checked.
        runCatching {
            http.put("$homeserver/_matrix/client/v3/rooms/$roomId/typing/$userId") {
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
    }

    // ---------------- Internos ----------------

    private suspend fun sendEvent(roomId: String, type: String, body: JsonObject) {
        // The transaction id is the current milliseconds followed by the first 6 characters of a
        // random UUID, so each call gets a new id; under the Matrix spec, a repeated PUT with the
        // same id is not stored twice.
        val txn = "${System.currentTimeMillis()}${UUID.randomUUID().toString().take(6)}"
        val resp = http.put("$homeserver/_matrix/client/v3/rooms/$roomId/send/$type/$txn") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        if (!resp.status.isSuccess()) {
            val o = runCatching { json.parseToJsonElement(resp.bodyAsText()).jsonObject }.getOrNull()
            throw MatrixException(o?.str("error") ?: "No se pudo enviar (${resp.status.value}).")
        }
    }

    /** Intenta resolver el homeserver real con .well-known; si falla, usa el host dado. */
    private suspend fun discover(host: String): String {
        val withScheme = if (host.startsWith("http")) host.trimEnd(*charArrayOf()) else "https://${host.trimEnd(*charArrayOf())}"
        return try {
            val resp = http.get("$withScheme/.well-known/matrix/client")
            // A missing .well-known file (non-success status) falls back to the host itself.
            if (!resp.status.isSuccess()) return withScheme
            val obj = json.parseToJsonElement(resp.bodyAsText()).jsonObject
            // The base URL is read from m.homeserver.base_url; if that object or field is absent,
            // the host URL is used instead.
            val base = (obj["m.homeserver"] as? JsonObject)?.str("base_url")
            base?.trimEnd(*charArrayOf()) ?: withScheme
        } catch (e: Exception) {
            withScheme
        }
    }

    private fun splitUser(input: String): Pair<String, String?> {
        val t = input.trim()
        // Only input with both "@" and ":" is treated as a full user id; anything else, even
        // "@ana", is returned whole as the localpart.
        if (t.startsWith("@") && t.contains(":")) {
            val body = t.removePrefix("@")
            val idx = body.indexOf(':')
            // The split is at the first colon, so a domain with a port, such as "ana:host:8448",
            // keeps "host:8448".
            return body.substring(0, idx) to body.substring(idx + 1)
        }
        return t to null
    }

    /**
     * Releases the HTTP client's resources; no request can be made through this instance
     * afterwards.
     */
    fun close() = http.close()
}
