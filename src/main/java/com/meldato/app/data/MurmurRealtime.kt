/*
 * Keeps a Phoenix-protocol realtime websocket open over OkHttp, subscribes to database change
 * feeds on one topic, and passes each decoded change to a caller callback as table, type and row.
 * run loops until its coroutine is cancelled. Each pass opens a socket whose listener sends the
 * join on open, parses incoming frames into a channel, and signals the single-slot up channel on
 * failure, close or an error reply. A pump coroutine drains that channel into onEvent while a
 * heartbeat coroutine pings every 15 seconds. The first signal on up ends the pass, cancels the
 * socket, waits 800 ms and reconnects.
 */
package com.meldato.app.data

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Tiempo real por Phoenix sobre OkHttp.
 */
class MurmurRealtime(
    private val projectUrl: String,
    private val apiKey: String,
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true },
) {
    // pingInterval adds OkHttp-level pings every 20 s, and a read timeout of 0 disables the read
    // deadline, so an idle socket is not closed between events.
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    suspend fun run(
        accessToken: String,
        onEvent: suspend (table: String, type: String, row: JsonObject) -> Unit,
    ) {
        while (coroutineContext.isActive) {
            // Capacity 1 lets every trySend from the listener or heartbeat return without
            // suspending; signals after the first are dropped, since one is enough to end the
            // pass.
            val up = Channel<Unit>(1)
            // Unlimited capacity means trySend from OkHttp's listener thread never drops an event
            // while onEvent is slow.
            val incoming = Channel<Triple<String, String, JsonObject>>(Channel.UNLIMITED)
            // Refs restart at 1 for each connection: the join takes 1 and heartbeats take 2, 3 and
            // so on. It is atomic because the listener thread and the heartbeat coroutine both use
            // it.
            val refCounter = AtomicInteger(1)
            val wsUrl = projectUrl.replace("https://", "wss://").trimEnd('/') +
                "/realtime/v1/websocket?apikey=$apiKey&vsn=1.0.0"

            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    val joinRef = refCounter.getAndIncrement().toString()
                    val join = buildJsonObject {
                        put("topic", "realtime:murmur")
                        put("event", "phx_join")
                        put("ref", joinRef)
                        putJsonObject("payload") {
                            put("access_token", accessToken)
                            putJsonObject("config") {
                                putJsonObject("broadcast") { put("self", false) }
                                putJsonObject("presence") { put("key", "") }
                                // Sin filtros de servidor en las suscripciones.
                                putJsonArray("postgres_changes") {
                                    // Local helper that appends one subscription object for each
                                    // event and table pair.
                                    fun pc(event: String, table: String) = add(buildJsonObject {
                                        put("event", event); put("schema", "public"); put("table", table)
                                    })
                                    pc("*", "messages"); pc("*", "ocio_messages"); pc("*", "lobby_messages"); pc("*", "lobby_bans"); pc("*", "ocio_room_bans"); pc("*", "ocio_public"); pc("*", "ocio_rooms")
                                    pc("INSERT", "friend_requests"); pc("INSERT", "contacts")
                                    pc("*", "chat_reads"); pc("*", "reactions")
                                }
                            }
                        }
                    }
                    webSocket.send(join.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames that are not JSON objects, or that have no event name, are ignored.
                    val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                    val event = msg.str("event") ?: return
                    val payload = msg["payload"]?.jsonObject
                    when (event) {
                        "phx_reply" -> {
                            val status = payload?.str("status")
                            // Any reply status other than ok, such as a rejected join, ends this
                            // connection and leads to a reconnect; a reply with no status is
                            // ignored.
                            if (status != null && status != "ok") up.trySend(Unit)
                        }
                        "phx_close", "heartbeat" -> if (event == "phx_close") up.trySend(Unit)
                        else -> {
                            // Change data comes from payload.data when present, otherwise from
                            // payload itself.
                            val data = payload?.get("data")?.jsonObject ?: payload ?: return
                            val table = data.str("table") ?: return
                            // The type falls back to eventType, then to the frame's event name if
                            // that is INSERT, UPDATE or DELETE, and otherwise to INSERT.
                            val type = data.str("type") ?: data.str("eventType")
                                ?: if (event in setOf("INSERT", "UPDATE", "DELETE")) event else "INSERT"
                            val row = realtimeRow(data, type) ?: return
                            incoming.trySend(Triple(table, type, row))
                        }
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    up.trySend(Unit)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    up.trySend(Unit)
                }
            }
            val ws = http.newWebSocket(Request.Builder().url(wsUrl).build(), listener)

            // The socket is cancelled however the scope ends, the caller's cancellation included.
            try { coroutineScope {
                // runCatching catches a failing callback, so one bad event does not stop the pump.
                val pump = launch { for (e in incoming) runCatching { onEvent(e.first, e.second, e.third) } }
                val heart = launch {
                    while (isActive) {
                        delay(15_000)
                        val beat = buildJsonObject {
                            put("topic", "phoenix"); put("event", "heartbeat"); put("payload", buildJsonObject { })
                            put("ref", refCounter.getAndIncrement().toString())
                        }
                        // send returns false once the socket is closing or its queue is full; the
                        // loop then stops and signals up so the pass reconnects.
                        if (!ws.send(beat.toString())) break
                    }
                    up.trySend(Unit)
                }
                // Suspends until the first teardown signal arrives.
                up.receiveCatching()
                // Closing incoming and cancelling both children lets coroutineScope return.
                incoming.close()
                pump.cancel(); heart.cancel()
            } } finally { ws.cancel() }

            // Pauses before reconnecting so that a server that keeps failing is not retried in a
            // tight loop.
            delay(800)
        }
    }

    // Returns the value only when it is a JSON object; a missing key, a primitive or an array
    // gives null.
    private fun JsonObject.row(key: String): JsonObject? = this[key] as? JsonObject

    // DELETE: old_record/old, luego record con id; resto: record, luego new.
    private fun realtimeRow(data: JsonObject, type: String): JsonObject? {
        val record = data.row("record"); val new = data.row("new")
        val old = data.row("old_record") ?: data.row("old")
        // The DELETE check ignores case.
        if (type.equals("DELETE", true)) {
            old?.takeIf { it.isNotEmpty() }?.let { return it }
            record?.takeIf { it.isNotEmpty() && it.containsKey("id") }?.let { return it }
            // If both rows are empty or absent, an empty old row wins over record; the result is
            // null only when neither key holds an object.
            return old ?: record
        }
        record?.takeIf { it.isNotEmpty() }?.let { return it }
        new?.takeIf { it.isNotEmpty() }?.let { return it }
        // In the same way, an empty record is preferred over an empty new.
        return record ?: new
    }
}
