/*
 * Serves the Matrix client calls MatrixClient makes from maps held under one lock; mutating calls
 * end with notifyAll, which wakes /sync long-polls, and every sync position comes from one counter
 * shared across users and rooms.
 */
package stubs

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for a Matrix homeserver, used by tests: in memory, only the client-server (v3) endpoints
 * MatrixClient calls (well-known, login, sync, send, createRoom, join, profile, presence, typing).
 * User ids are "@localpart:host:port" of the url the stub is reached at.
 */
class MatrixStub {
    private class User(val password: String, var displayName: String) {
        var presence = "offline"
        var statusMsg: String? = null
        var presenceSeq = 0L
    }

    private class Room(val id: String, val isDirect: Boolean, val creator: String) {
        val members = mutableMapOf<String, Long>()      // user id -> stream position of the join
        val invited = mutableMapOf<String, Long>()      // user id -> stream position of the invite
        val events = mutableListOf<Pair<Long, JsonObject>>()
        val typing = mutableMapOf<String, Long>()       // user id -> expiry (epoch ms)
        var typingSeq = 0L
    }

    private val lock = Object()
    private val users = mutableMapOf<String, User>()    // by localpart
    private val tokens = mutableMapOf<String, String>() // access token -> user id
    private val rooms = mutableMapOf<String, Room>()
    private val txns = mutableMapOf<String, String>()   // user + request path -> event id
    private var seq = 0L

    fun addUser(localpart: String, password: String, displayName: String) = synchronized(lock) {
        users[localpart] = User(password, displayName)
    }

    fun dispatch(request: RecordedRequest, baseUrl: String): MockResponse = synchronized(lock) {
        val base = baseUrl.trimEnd('/')
        val domain = base.substringAfter("://")
        val seg = request.requestUrl!!.pathSegments
        val method = request.method
        if (seg == listOf(".well-known", "matrix", "client")) {
            return reply(200, buildJsonObject { putJsonObject("m.homeserver") { put("base_url", base) } })
        }
        val s = seg.drop(3)
        val body = request.body.readUtf8().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject }
        if (method == "POST" && s == listOf("login")) return login(body, domain)
        if (method == "GET" && s.size == 2 && s[0] == "profile") {
            val u = users[localpart(s[1])] ?: return error(404, "M_NOT_FOUND", "Profile not found")
            return reply(200, buildJsonObject { put("displayname", u.displayName) })
        }
        val me = tokens[request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return error(401, "M_UNKNOWN_TOKEN", "Unrecognised access token")
        val resp = when {
            method == "GET" && s == listOf("sync") -> return sync(me, request)
            method == "POST" && s == listOf("createRoom") -> {
                // Preset, visibility, name and initial state in the request are ignored and no
                // m.room.create or membership events are recorded, whereas a real homeserver
                // writes those state events into the new room.
                val room = Room("!${UUID.randomUUID().toString().take(12)}:$domain", body.bool("is_direct"), me)
                room.members[me] = ++seq
                body["invite"]?.jsonArray?.forEach { room.invited[it.jsonPrimitive.content] = seq }
                rooms[room.id] = room
                reply(200, buildJsonObject { put("room_id", room.id) })
            }
            method == "POST" && s.size == 2 && s[0] == "join" -> {
                val room = rooms[s[1]] ?: return error(404, "M_NOT_FOUND", "No known room")
                // Joining here needs an invite or existing membership; a real homeserver also lets
                // anyone join a public room.
                if (me !in room.members && room.invited.remove(me) == null) return error(403, "M_FORBIDDEN", "You are not invited to this room")
                room.members.getOrPut(me) { ++seq }
                reply(200, buildJsonObject { put("room_id", room.id) })
            }
            method == "PUT" && s.size == 5 && s[0] == "rooms" && s[2] == "send" -> {
                val room = rooms[s[1]]?.takeIf { me in it.members }
                    ?: return error(403, "M_FORBIDDEN", "You are not in this room")
                val eventId = txns.getOrPut("$me ${request.path}") {
                    val id = "\$${++seq}:$domain"
                    room.events += seq to buildJsonObject {
                        put("type", s[3]); put("sender", me); put("event_id", id)
                        put("origin_server_ts", System.currentTimeMillis()); put("content", body)
                    }
                    id
                }
                reply(200, buildJsonObject { put("event_id", eventId) })
            }
            method == "PUT" && s.size == 3 && s[0] == "profile" && s[2] == "displayname" -> {
                if (s[1] != me) return error(403, "M_FORBIDDEN", "Cannot set another user's displayname")
                users.getValue(localpart(me)).displayName = body.str("displayname").orEmpty()
                reply(200, JsonObject(emptyMap()))
            }
            method == "PUT" && s.size == 3 && s[0] == "presence" && s[2] == "status" -> {
                if (s[1] != me) return error(403, "M_FORBIDDEN", "Cannot set another user's presence")
                users.getValue(localpart(me)).apply {
                    presence = body.str("presence") ?: return error(400, "M_BAD_JSON", "Missing presence")
                    statusMsg = body.str("status_msg")
                    presenceSeq = ++seq
                }
                reply(200, JsonObject(emptyMap()))
            }
            method == "PUT" && s.size == 4 && s[0] == "rooms" && s[2] == "typing" -> {
                val room = rooms[s[1]]?.takeIf { me in it.members && s[3] == me }
                    ?: return error(403, "M_FORBIDDEN", "Cannot set typing here")
                if (body.bool("typing")) {
                    room.typing[me] = System.currentTimeMillis() + (body["timeout"]?.jsonPrimitive?.longOrNull ?: 30_000)
                } else room.typing.remove(me)
                room.typingSeq = ++seq
                reply(200, JsonObject(emptyMap()))
            }
            else -> return error(404, "M_UNRECOGNIZED", "Unrecognized request")
        }
        lock.notifyAll()
        resp
    }

    private fun login(body: JsonObject, domain: String): MockResponse {
        // The login "type" is never checked, whereas a real homeserver rejects types it does not
        // offer.
        val localpart = (body["identifier"] as? JsonObject)?.str("user") ?: body.str("user")
        val user = users[localpart]
        if (user == null || user.password != body.str("password")) {
            return error(403, "M_FORBIDDEN", "Invalid username or password")
        }
        val userId = "@$localpart:$domain"
        val token = UUID.randomUUID().toString()
        tokens[token] = userId
        return reply(200, buildJsonObject {
            put("user_id", userId); put("access_token", token); put("device_id", token.take(10).uppercase())
        })
    }

    /** Long-poll: waits up to `timeout` ms (under the lock's monitor) until something is newer than `since`. */
    private fun sync(me: String, request: RecordedRequest): MockResponse {
        val since = request.requestUrl!!.queryParameter("since")?.toLongOrNull() ?: 0L
        val deadline = System.currentTimeMillis() + (request.requestUrl!!.queryParameter("timeout")?.toLongOrNull() ?: 0L)
        while (true) {
            val (obj, any) = syncBody(me, since)
            val left = deadline - System.currentTimeMillis()
            if (any || left <= 0) return reply(200, obj)
            lock.wait(left)
        }
    }

    private fun syncBody(me: String, since: Long): Pair<JsonObject, Boolean> {
        var any = false
        val now = System.currentTimeMillis()
        val obj = buildJsonObject {
            put("next_batch", seq.toString())
            putJsonObject("rooms") {
                putJsonObject("join") {
                    for (room in rooms.values) {
                        val joinedAt = room.members[me] ?: continue
                        // Only m.room.message events reach the timeline, and limited is always
                        // false with no prev_batch; a real /sync timeline also carries state and
                        // other event types and may be limited.
                        val events = room.events.filter { it.first > since && it.second.str("type") == "m.room.message" }
                        if (joinedAt <= since && events.isEmpty() && room.typingSeq <= since) continue
                        any = true
                        putJsonObject(room.id) {
                            putJsonObject("timeline") { put("events", JsonArray(events.map { it.second })); put("limited", false) }
                            putJsonObject("ephemeral") {
                                putJsonArray("events") {
                                    if (room.typingSeq > since) add(buildJsonObject {
                                        put("type", "m.typing")
                                        putJsonObject("content") {
                                            put("user_ids", JsonArray(room.typing.filterValues { it > now }.keys.map { JsonPrimitive(it) }))
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
                putJsonObject("invite") {
                    for (room in rooms.values) {
                        if ((room.invited[me] ?: continue) <= since) continue
                        any = true
                        putJsonObject(room.id) {
                            putJsonObject("invite_state") {
                                putJsonArray("events") {
                                    add(buildJsonObject {
                                        put("type", "m.room.member"); put("state_key", me); put("sender", room.creator)
                                        putJsonObject("content") { put("membership", "invite"); put("is_direct", room.isDirect) }
                                    })
                                }
                            }
                        }
                    }
                }
            }
            putJsonObject("presence") {
                putJsonArray("events") {
                    // Every user's presence goes to every caller, while a real homeserver limits
                    // presence to users who share a room with the caller.
                    for ((localpart, u) in users) {
                        if (u.presenceSeq <= since) continue
                        any = true
                        add(buildJsonObject {
                            put("type", "m.presence"); put("sender", "@$localpart:${me.substringAfter(':')}")
                            putJsonObject("content") { put("presence", u.presence); put("status_msg", u.statusMsg) }
                        })
                    }
                }
            }
        }
        return obj to any
    }

    private fun localpart(userId: String) = userId.removePrefix("@").substringBefore(':')

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull == true

    private fun reply(code: Int, body: JsonObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, errcode: String, message: String) =
        reply(code, buildJsonObject { put("errcode", errcode); put("error", message) })
}
