/*
 * Runs the app's chat screen between the app's own user and Ana, a user driven from a plain
 * ShhhClient, and checks each screen action against Ana's view of the server (chatPage, chatReads)
 * or the app's repository. openChat sets up the friendship, starts MainActivity, waits until
 * realtime events arrive and opens the chat; each test calls it first and then talks to the shared
 * server through both sides.
 */
package com.meldato.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldato.app.MainActivity
import com.meldato.app.MsnApp
import com.meldato.app.data.ShhhClient
import com.meldato.app.data.long
import com.meldato.app.data.str
import com.meldato.app.model.Presence
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The chat screen as AppNav's chat route shows it, against the stub server and a peer on a plain client. */
@RunWith(AndroidJUnit4::class)
class ChatScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer.shared()
    private val app get() = ApplicationProvider.getApplicationContext<MsnApp>()
    /**
     * Ana's own client; the app's user is driven only through the UI and app.repo.
     */
    private val ana = ShhhClient(stub.url, "murmur-local-key")
    /**
     * JUnit builds a new instance per test, so each test gets fresh names from the last nine
     * digits of nanoTime.
     */
    private val an = "ana" + System.nanoTime().toString().takeLast(9)
    private val me = "yo" + System.nanoTime().toString().takeLast(9)
    private lateinit var activity: Activity

    /**
     * Ana and I are friends; the app runs, hears the realtime socket and shows our chat. With [old],
     * Ana wrote it before the app signed in, so only paging back brings it.
     */
    private fun openChat(old: String? = null) {
        runBlocking {
            ana.signUp(an, "secret1", "Ana $an")
            // Without an old message the app itself registers, so it is signed in from the start.
            if (old == null) app.repo.registerServer(me, "secret1", "Yo", Presence.Online)
            else {
                // Here the account is made on a separate client so Ana can write to it before the
                // app signs in.
                ShhhClient(stub.url, "murmur-local-key").signUp(me, "secret1", "Yo")
                ana.sendMessage(me, "Text", old)
                app.repo.signInServer(me, "secret1", "Yo", Presence.Online)
            }
            ana.sendFriendRequest(me)
            // The app accepts through the repository, so the friendship exists before the activity
            // starts.
            app.repo.acceptFriend(an)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var n = 0
        // Sends numbered lobby pings, 150 ms apart, until one reaches the repository's lobby
        // state, which shows the realtime socket is delivering before the chat is tested.
        until {
            runBlocking { ana.sendLobby("ping${n++}") }
            Thread.sleep(150)
            app.repo.lobby.value.any { it.body.startsWith("ping") }
        }
        tap("Contactos")
        tap("Ana $an")
        // The chat is open once a text input node exists.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun see(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
    private fun tap(text: String) {
        see(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
    }
    private fun press(desc: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc).onFirst().performClick()
    }
    private fun hold(text: String) {
        see(text)
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
    }
    private fun send(text: String) {
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        press("Enviar")
    }
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }
    /**
     * Ana's page of the conversation with me, as the server returns it.
     */
    private fun page() = runBlocking { ana.chatPage(me) }

    @Test
    fun readsSendsRepliesResendsAndNudges() {
        openChat()
        // The server's id for "hola" is kept to check the read report and the reply link.
        val hola = runBlocking { ana.sendMessage(me, "Text", "hola") }.long("id")
        see("hola")
        // Shown, so reported read.
        until { runBlocking { ana.chatReads() }.any { it.long("last_id") == hola } }

        send("qué tal")
        until { page().any { it.str("body") == "qué tal" } }
        hold("hola")
        tap("Responder")
        see("Respondiendo a")
        send("dale")
        // The reply is stored with reply_to pointing at hola's id.
        until { page().any { it.str("body") == "dale" && it.long("reply_to") == hola } }
        hold("qué tal")
        tap("Reenviar")
        // Forwarding within the same chat leaves two copies of "qué tal" on the server.
        until { page().count { it.str("body") == "qué tal" } == 2 }

        // Ana marking the newest message read turns into a Visto mark on my side.
        runBlocking { ana.markRead(me, page().last().long("id")) }
        see("Visto")

        press("Zumbido")
        // The nudge button disables right after use.
        compose.onNodeWithContentDescription("Zumbido").assertIsNotEnabled()
        until { page().any { it.str("kind") == "Nudge" } }
        // The button comes back after a short pause.
        until { compose.onNodeWithContentDescription("Zumbido").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null }
        // A nudge from Ana shakes the screen.
        compose.mainClock.autoAdvance = false
        // With the clock paused, each poll advances one frame until the More button's left edge
        // moves off x0, which is the shake.
        val x0 = compose.onNodeWithContentDescription("More").getBoundsInRoot().left
        runBlocking { ana.sendMessage(me, "Nudge", "") }
        until { compose.mainClock.advanceTimeByFrame(); compose.onNodeWithContentDescription("More").getBoundsInRoot().left != x0 }
        compose.mainClock.autoAdvance = true
        see("te mandó un zumbido")
    }

    @Test
    fun pagesBackReactsDeletesForEveryoneAndSearches() {
        // "viejo" predates the app's sign-in, so seeing it proves the screen paged back.
        openChat(old = "viejo")
        runBlocking { for (b in listOf("hola uno", "otra cosa", "hola dos")) ana.sendMessage(me, "Text", b) }
        see("hola dos")
        see("viejo")
        hold("hola uno")
        tap("Reaccionar")
        press("eevee happy")
        // The emoji labelled "eevee happy" is stored as slug "eevee-happy" on my reaction.
        until { app.repo.messages.value.single { it.body == "hola uno" }.reactions.any { it.user == me && it.slug == "eevee-happy" } }

        send("borrame")
        hold("borrame")
        tap("Eliminar para todos")
        see("¿Eliminar el mensaje?")
        // Eliminar confirms the dialog; the message is replaced by a deleted placeholder and the
        // server flags it.
        tap("Eliminar")
        see("Mensaje eliminado")
        until { page().last().str("deleted") == "true" }

        press("Search")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("hola")
        // "hola" matches "hola uno" and "hola dos", so the counter shows 1/2, then 2/2, then wraps
        // back to 1/2.
        see("1/2")
        press("Next match")
        see("2/2")
        press("Next match")
        see("1/2")
    }

    @Test
    fun menuMutesPinsClearsDeletesAttachesAndRecords() {
        // Granted up front so the mic starts recording without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        runBlocking { ana.sendMessage(me, "Text", "hola") }
        see("hola")
        // Hold the mic, slide left: letting go there drops the recording.
        val mic = compose.onNodeWithContentDescription("Mantené para grabar")
        // Pressed at the centre and dragged 400 px left without lifting, which brings up the
        // cancel hint.
        mic.performTouchInput { down(center); moveBy(Offset(-400f, 0f)) }
        see("Soltá para cancelar")
        mic.performTouchInput { up() }
        gone("para cancelar")
        // No audio message reached the server.
        assertEquals(0, page().count { it.str("kind") == "Audio" })
        press("More")
        tap("Mute chat")
        until { app.repo.contact(an)!!.muted }
        press("More")
        tap("Pin chat")
        until { app.repo.contact(an)!!.pinned }

        press("Adjuntar archivo")
        // Attaching starts a GET_CONTENT request; feeding its result a file Uri sends that file.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        val file = File(app.cacheDir, "nota.txt").apply { writeText("hola archivo") }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        see("nota.txt")
        until { page().any { it.str("file_name") == "nota.txt" } }

        press("More")
        tap("Clear chat")
        // Vaciar empties the messages; the second path, Borrar chat, removes the chat itself, so
        // Ana drops off the chat list.
        tap("Vaciar")
        gone("hola")
        press("More")
        tap("Clear chat")
        tap("Borrar chat")
        tap("Chats")
        gone("Ana $an")
    }
}
