/*
 * Tests MatrixClient against an in-process StubServer that is seeded with two accounts, ana and
 * beto. Each test logs clients in, has one client write, and reads the writes back from the other
 * client's sync JSON. Every client comes from client(), which records it so tearDown can close it
 * before the server stops. The obj helper walks nested JSON objects, so a missing key fails the
 * test as well as any explicit assertion.
 */
package com.meldato.app.data

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.StubServer

class MatrixClientTest {
    private lateinit var server: StubServer
    private val clients = mutableListOf<MatrixClient>()

    @Before
    fun setUp() {
        // 0 is passed as the port, and the real address is always read back through server.url, so
        // no test hard-codes one.
        server = StubServer.start(0)
        // The passwords follow the "clave-<user>" pattern that loggedIn rebuilds, and the third
        // argument is the display name that the login result is checked against.
        server.matrix.addUser("ana", "clave-ana", "Ana")
        server.matrix.addUser("beto", "clave-beto", "Beto")
    }

    @After
    fun tearDown() {
        // The clients are closed before the server shuts down.
        clients.forEach { it.close() }
        server.shutdown()
    }

    /**
     * This is a getter and not a stored value, because setUp replaces server before every test.
     */
    private val url get() = server.url

    private fun client() = MatrixClient().also { clients += it }

    private fun loggedIn(user: String) = client().also { runBlocking { it.login(user, "clave-$user", url) } }

    /**
     * Starts from the receiver and swaps in the child object for each key. For example,
     * obj("rooms", "join", room) yields rooms.join.<room>. A missing key throws through !!, and a
     * value that is not an object throws in jsonObject.
     */
    private fun JsonObject.obj(vararg path: String) = path.fold(this) { o, k -> o[k]!!.jsonObject }

    @Test
    fun loginFindsHomeserverAndRejectsWrongPasswordOrStaleToken() = runBlocking {
        val ana = client()
        val result = ana.login("ana", "clave-ana", url)
        val id = "@ana:${url.substringAfter("://")}"
        assertEquals(MatrixClient.LoginResult(id, "Ana", null), result)
        assertEquals(url, ana.homeserver)
        assertTrue(ana.accessToken.isNotBlank())

        val wrong = assertThrows(MatrixException::class.java) { runBlocking { client().login("ana", "otra", url) } }
        assertEquals("Usuario o contraseña incorrectos.", wrong.message)

        // The session is restored with the token "vencido", which the server never issued, so the
        // next sync must fail with a MatrixException that carries the 401 status.
        val stale = client().apply { restore(url, id, "vencido", "DEV", null) }
        val e = assertThrows(MatrixException::class.java) { runBlocking { stale.sync() } }
        assertEquals("Sync falló (401).", e.message)
    }

    @Test
    fun directChatReachesPeerThroughSync() = runBlocking {
        val ana = loggedIn("ana")
        val beto = loggedIn("beto")
        // Beto syncs once before the room exists, and the invite is then looked for in his
        // following sync.
        beto.sync()
        val room = ana.createDirectRoom(beto.userId)

        // The path rooms.invite.<room>.invite_state.events must exist, and its first event must
        // name Ana as sender.
        val invite = beto.sync(2_000).obj("rooms", "invite", room, "invite_state")["events"]!!.jsonArray[0].jsonObject
        assertEquals(ana.userId, invite["sender"]!!.jsonPrimitive.content)
        beto.join(room)
        // Joining an unknown room id surfaces the server's message text unchanged.
        val unknown = assertThrows(MatrixException::class.java) { runBlocking { ana.join("!nada:x") } }
        assertEquals("No known room", unknown.message)

        ana.sendText(room, "hola")
        ana.sendNudge(room, "Ana")
        ana.typing(room, true)
        val joined = beto.sync(2_000).obj("rooms", "join", room)
        val events = joined.obj("timeline")["events"]!!.jsonArray.map { it.jsonObject }
        // The nudge arrives as an ordinary body built from the name passed to sendNudge. The
        // custom com.meldato.nudge flag on that event is checked below.
        assertEquals(listOf("hola", "Ana te envió un zumbido"), events.map { it.obj("content")["body"]!!.jsonPrimitive.content })
        assertTrue(events.all { it["sender"]!!.jsonPrimitive.content == ana.userId })
        assertTrue(events[1].obj("content")["com.meldato.nudge"]!!.jsonPrimitive.boolean)
        // single() asserts that exactly one ephemeral event, the m.typing one, came with this
        // sync.
        val typing = joined.obj("ephemeral")["events"]!!.jsonArray.single().jsonObject
        assertEquals("m.typing", typing["type"]!!.jsonPrimitive.content)
        assertEquals(ana.userId, typing.obj("content")["user_ids"]!!.jsonArray.single().jsonPrimitive.content)

        ana.typing(room, false)
        // After typing(room, false) the next sync still carries one m.typing event, but its
        // user_ids list is empty.
        val stopped = beto.sync(2_000).obj("rooms", "join", room, "ephemeral")["events"]!!.jsonArray.single()
        assertTrue(stopped.jsonObject.obj("content")["user_ids"]!!.jsonArray.isEmpty())
    }

    @Test
    fun statusChangesReachOthers() = runBlocking {
        val ana = loggedIn("ana")
        val beto = loggedIn("beto")
        beto.sync()
        ana.setDisplayName("Anita")
        // The new display name is readable by another user right away, and the second element of
        // the pair is expected to be null.
        assertEquals("Anita" to null, beto.fetchProfile(ana.userId))

        ana.setPresence("unavailable", "En una reunión")
        // Presence events sit at the top level of the sync response, not under rooms.
        val presence = beto.sync(2_000)["presence"]!!.jsonObject["events"]!!.jsonArray.single().jsonObject
        assertEquals(ana.userId, presence["sender"]!!.jsonPrimitive.content)
        assertEquals("unavailable", presence.obj("content")["presence"]!!.jsonPrimitive.content)
        assertEquals("En una reunión", presence.obj("content")["status_msg"]!!.jsonPrimitive.content)
    }
}
