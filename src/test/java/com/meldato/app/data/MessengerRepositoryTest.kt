/*
 * Holds RepoHarness, the base class for the repository tests, and the tests for accounts, profile
 * and friends. Each test gets its own stub server. Repositories are built over the shared test
 * context, so a second repo() instance sees what the first one saved. That is how the restart and
 * sign-out tests work. Every repository and collector made through the harness is signed out or
 * cancelled in stopAll, before the stub shuts down. The until and live helpers turn asynchronous
 * server and realtime effects into blocking waits with deadlines.
 */
package com.meldato.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldato.app.model.Presence
import com.meldato.app.model.UiEvent
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

/** A stub server per test; the other side of each job is a plain ShhhClient (another phone). */
abstract class RepoHarness {
    lateinit var stub: StubServer
    /**
     * The same application context backs every repo() in a test, which is what lets saved state
     * carry over from one instance to the next.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val repos = mutableListOf<MessengerRepository>()
    /**
     * SupervisorJob stops one failing collector from cancelling the others. Unconfined runs
     * collectors on whatever thread emits, so the lists they fill are synchronized.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @Before
    fun startStub() { stub = StubServer.start(0) }

    @After
    fun stopAll() {
        // Repositories sign out before the stub stops, so they are not left talking to a dead
        // server.
        repos.forEach { it.signOut() }
        scope.cancel()
        stub.shutdown()
    }

    /**
     * The repository and the peer clients use the same key string against the same stub.
     */
    fun repo() = MessengerRepository(context, stub.url, "murmur-local-key").also { repos += it }

    fun signedIn(user: String = "ana") = repo().also {
        // Harness accounts use "secreto1", and the display name is the username with its first
        // letter capitalised: "ana" gives "Ana".
        runBlocking { it.registerServer(user, "secreto1", user.replaceFirstChar(Char::uppercase), Presence.Online) }
    }

    fun peer(user: String = "beto") = ShhhClient(stub.url, "murmur-local-key").also {
        // Peers always use "secreto2", which matters when an account made here is later signed in
        // through a repository.
        runBlocking { it.signUp(user, "secreto2", user.replaceFirstChar(Char::uppercase)) }
    }

    fun events(repo: MessengerRepository): List<UiEvent> =
        Collections.synchronizedList(mutableListOf<UiEvent>()).also { list -> scope.launch { repo.events.collect { list += it } } }

    fun until(what: String, cond: () -> Boolean) {
        // The condition is checked every 25 ms for up to 8 seconds. It is tested before the
        // deadline, so a condition that turns true at the last moment still passes.
        val end = System.currentTimeMillis() + 8_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(25)
        }
    }

    /** [peer] is [repo]'s friend and wrote [body]; the chat with him is ready. */
    fun friendWrote(repo: MessengerRepository, peer: ShhhClient, name: String, body: String) = runBlocking {
        // Order matters here: request, accept, message, and then ensureChatReady fetches the chat.
        peer.sendFriendRequest(repo.me.value.id)
        repo.acceptFriend(name)
        peer.sendMessage(repo.me.value.id, "Text", body)
        repo.ensureChatReady(name)
    }

    /** The realtime socket has joined once a lobby ping from [peer] shows up. */
    fun live(repo: MessengerRepository, peer: ShhhClient) {
        val end = System.currentTimeMillis() + 10_000
        var n = 0
        // Each round sends a distinct ping (ping0, ping1, ...) every 150 ms until one reaches the
        // lobby. The first ping may be sent before the socket is listening.
        while (repo.lobby.value.none { it.body.startsWith("ping") }) {
            if (System.currentTimeMillis() > end) fail("Realtime never joined")
            runBlocking { peer.sendLobby("ping${n++}") }
            Thread.sleep(150)
        }
    }
}

@RunWith(AndroidJUnit4::class)
class MessengerRepositoryTest : RepoHarness() {
    @Test
    fun registerAndSignInShowServerErrors() {
        val repo = repo()
        val got = events(repo)
        runBlocking { repo.registerServer("ana", "secreto1", "Ana", Presence.Online) }
        assertTrue(repo.signedIn.value)
        assertEquals("Ana", repo.me.value.displayName)
        // A successful registration emits exactly one SignedIn event with no chat or message id.
        assertEquals(UiEvent(UiEvent.Type.SignedIn, null, null), got.single())
        // Signing out first lets the same repository try to register the taken name again.
        repo.signOut()

        val taken = assertThrows(ShhhException::class.java) {
            runBlocking { repo.registerServer("ana", "otra123", "Otra", Presence.Online) }
        }
        assertEquals("Ese usuario ya existe", taken.message)
        // The error flow holds the same text as the thrown exception.
        assertEquals("Ese usuario ya existe", repo.error.value)
        val wrong = assertThrows(ShhhException::class.java) {
            runBlocking { repo.signInServer("ana", "mala123", "ana", Presence.Online) }
        }
        assertEquals("Usuario o contraseña incorrectos", wrong.message)
        // After a failed sign-in, the repository is neither signed in nor left busy.
        assertFalse(repo.signedIn.value || repo.busy.value)

        runBlocking { repo.signInServer("ana", "secreto1", "ana", Presence.Online) }
        assertTrue(repo.signedIn.value)
        // A successful sign-in clears the earlier error.
        assertNull(repo.error.value)
        assertEquals("ana", repo.me.value.id)
    }

    @Test
    fun sessionSurvivesRestartUntilSignOut() {
        val ana = signedIn()
        val beto = peer()
        friendWrote(ana, beto, "beto", "hola")
        ana.setChatPinned("beto", true)

        // A fresh instance restores the session, pins and messages with no new sign-in.
        val again = repo()
        assertTrue(again.signedIn.value)
        assertEquals("Ana", again.me.value.displayName)
        assertTrue(again.contact("beto")!!.pinned)
        assertEquals(listOf("hola"), again.messages.value.map { it.body })
        // The restored token still works against the server.
        peer("carla")
        // This request can only succeed if the restored token is accepted by the server.
        assertEquals("sent", runBlocking { again.requestFriend("carla") })

        again.signOut()
        val third = repo()
        assertFalse(third.signedIn.value)
        // Signing out wipes the saved state, so the next instance starts empty.
        assertTrue(third.messages.value.isEmpty() && third.contacts.value.isEmpty())
    }

    @Test
    fun profilePresencePushTokenAndAlertsAreSaved() {
        val ana = signedIn()
        val beto = peer()
        ana.saveProfile("Ana María", "De viaje", "Hola a todos")
        ana.setPresence(Presence.Busy)
        assertEquals("Ana María", ana.me.value.displayName)
        // Profile and presence reach the server asynchronously, so they are polled through the
        // peer.
        until("the profile on the server") {
            val p = runBlocking { beto.publicProfile("ana") }
            p.str("display_name") == "Ana María" && p.str("personal_message") == "De viaje" &&
                p.str("bio") == "Hola a todos" && p.str("presence") == "Busy"
        }
        assertEquals("Agregame en Murmurapp: @ana", ana.inviteText())

        runBlocking { ana.registerPushToken("fcm-1") }
        assertEquals(listOf("fcm-1"), stub.pushTokens("ana"))

        // The nudges switch is written through, so a fresh NotifyPrefs reads it back while the
        // other two switches stay true.
        ana.notify.nudges = false
        assertFalse(NotifyPrefs(context).nudges)
        assertTrue(NotifyPrefs(context).messages && NotifyPrefs(context).ocio)
    }

    @Test
    fun friendRequestsSentAcceptedDeclinedRemovedAndBlocked() {
        val ana = signedIn()
        val beto = peer()
        val carla = peer("carla")
        val dani = peer("dani")
        live(ana, beto)

        // Surrounding spaces and the leading "@" are accepted, and the request reports "sent".
        assertEquals("sent", runBlocking { ana.addMatrixContact(" @beto ") })
        assertEquals(listOf("beto"), ana.outgoingRequests.value.map { it.username })
        runBlocking { beto.acceptFriendRequest("ana") }
        // Acceptance turns the outgoing request into a contact, and both changes arrive through
        // realtime.
        until("beto's acceptance") { ana.contact("beto") != null && ana.outgoingRequests.value.isEmpty() }

        runBlocking { carla.sendFriendRequest("ana"); dani.sendFriendRequest("ana") }
        until("two requests") { ana.incomingRequests.value.size == 2 }
        runBlocking { ana.acceptFriend("carla"); ana.declineFriend("dani") }
        assertEquals(setOf("beto", "carla"), ana.contacts.value.map { it.id }.toSet())
        assertTrue(ana.incomingRequests.value.isEmpty())
        // Declining also clears the request from the sender's outgoing list.
        assertTrue(runBlocking { dani.friendRequests() }.rows("outgoing").isEmpty())

        runBlocking { ana.removeFriend("beto") }
        assertEquals(listOf("carla"), ana.contacts.value.map { it.id })

        runBlocking { ana.blockUser("dani") }
        assertEquals(listOf("dani"), ana.blocked.value.map { it.id })
        // Once Ana blocks Dani, the server refuses his messages to her with this text.
        val e = assertThrows(ShhhException::class.java) { runBlocking { dani.sendMessage("ana", "Text", "hola") } }
        assertEquals("No podés escribirle a este usuario", e.message)
        runBlocking { ana.unblockUser("dani") }
        assertTrue(ana.blocked.value.isEmpty())
    }

    /**
     * Fails with a ClassCastException when the value under key is not a JSON array.
     */
    private fun kotlinx.serialization.json.JsonObject.rows(key: String) =
        (this[key] as kotlinx.serialization.json.JsonArray).toList()
}
