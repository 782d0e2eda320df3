/*
 * Checks the Ocio tab end to end: the app registers a fresh user and opens the tab, while a second
 * user on a plain ShhhClient creates rooms, writes in the public lobby and reads the server back.
 * Helpers wait up to ten seconds for text or for a suspend check, and hub scrolls the lazy room
 * list so items exist before they are tapped.
 */
package com.meldato.app.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldato.app.MainActivity
import com.meldato.app.MsnApp
import com.meldato.app.data.ShhhClient
import com.meldato.app.data.str
import com.meldato.app.model.Presence
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.StubServer

/** The Ocio tab as the app shows it, against the stub server. */
@RunWith(AndroidJUnit4::class)
class LeisureScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer.shared()
    private val app get() = ApplicationProvider.getApplicationContext<MsnApp>()

    /**
     * Appends the last nine digits of nanoTime, e.g. "ana" becomes "ana123456789", so names stay
     * apart on the shared server.
     */
    private fun fresh(prefix: String) = prefix + System.nanoTime().toString().takeLast(9)

    /** Another user, on a plain client. */
    private fun other(): Pair<ShhhClient, String> {
        val client = ShhhClient(stub.url, "murmur-local-key")
        val name = fresh("ana")
        runBlocking { client.signUp(name, "secret1", "Ana $name") }
        return client to name
    }

    /** Registers a fresh user in the app, starts it and opens the Ocio tab; returns the username. */
    private fun launch(): String {
        val me = fresh("yo")
        runBlocking { app.repo.registerServer(me, "secret1", "Yo $me", Presence.Online) }
        // Registered before setup, so the activity starts signed in.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        tap("Ocio")
        return me
    }

    private fun see(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
    private fun tap(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }
    /** Scrolls the hub's list to [text], which it composes only once shown. */
    private fun hub(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    /**
     * Opens the screen's Opciones menu, then picks the item with that text.
     */
    private fun option(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Opciones").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Opciones").performClick()
        tap(text)
    }
    /**
     * Each poll runs the suspend check to completion with runBlocking.
     */
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }

    @Test
    fun hubCreatesARoomAndJoinsAnotherByCode() {
        val (ana, _) = other()
        // Ana's room exists before launch; only its code is kept for joining.
        val code = runBlocking { ana.createRoom("Sala de Ana", "") }.str("code")!!
        launch()
        see("Sala pública")
        // The new user belongs to no room yet.
        see("Todavía no estás en ninguna sala")

        hub("Crear")
        type("Título", "Mi sala")
        tap("Crear")
        see("Sala creada. Código")
        // The created room appears in the hub's list.
        hub("Mi sala")

        hub("Unirme")
        // A lowercased code still joins; the room then shows its code as created.
        type("Código", code.lowercase())
        tap("Unirme")
        hub("Código $code")
        see("Sala de Ana")
    }

    @Test
    fun lobbyChatSendsShowsAndAddsAFriend() {
        val (ana, name) = other()
        runBlocking { ana.sendLobby("hola desde ana") }
        val me = launch()
        tap("Sala pública")
        // A lobby message written before launch shows when the lobby opens.
        see("hola desde ana")

        type("Escribí un mensaje", "buenas")
        compose.onNodeWithContentDescription("Enviar").performClick()
        see("buenas")
        // Ana reads my message back from the server under my username.
        until { ana.lobbyMessages().any { it.str("body") == "buenas" && it.str("username") == me } }

        // Tapping a message opens actions for its author.
        tap("hola desde ana")
        tap("Agregar amigo")
        see("Solicitud enviada")
        until { ana.friendRequests().toString().contains(me) }
        // A pending request leaves the option out; blocking stays.
        until { app.repo.outgoingRequests.value.any { it.username.equals(name, true) } }
        tap("hola desde ana")
        tap("Bloquear")
        assertTrue(compose.onAllNodesWithText("Agregar amigo").fetchSemanticsNodes().isEmpty())
        see("Usuario bloqueado")
        // Blocking Ana makes her direct messages to me fail on the server.
        until { runCatching { ana.sendMessage(me, "Text", "hola") }.isFailure }
    }

    @Test
    fun hostClaimsEditsMutesLiftsAndDeletes() {
        val (ana, _) = other()
        launch()
        tap("Sala pública")
        option("Ser anfitrión")
        type("Clave", "murmur-admin")
        tap("Reclamar")
        see("Ahora sos anfitrión")

        option("Editar sala")
        type("Título", "Noche de cine")
        tap("Guardar")
        see("Noche de cine")
        // The new title is what the server's public room reports.
        until { ana.ocioPublic().str("title") == "Noche de cine" }

        runBlocking { ana.sendLobby("spam de ana") }
        tap("spam de ana")
        tap("Silenciar 10 min")
        see("Silenciado 10 min")
        // A 10-minute mute makes Ana's lobby sends fail until it is lifted.
        until { runCatching { ana.sendLobby("otra vez") }.isFailure }

        option("Silenciados")
        tap("Levantar")
        see("Silencio levantado")
        // Lifting the mute from the Silenciados list lets her post again.
        until { runCatching { ana.sendLobby("ya puedo") }.isSuccess }

        tap("spam de ana")
        tap("Borrar mensaje")
        gone("spam de ana")
        // Deleting removes the message from the server's lobby too.
        until { ana.lobbyMessages().none { it.str("body") == "spam de ana" } }
    }

    @Test
    fun editLeaveAndCloseRooms() {
        val (ana, _) = other()
        val code = runBlocking { ana.createRoom("Sala de Ana", "") }.str("code")!!
        val me = launch()
        hub("Unirme")
        type("Código", code)
        tap("Unirme")
        hub("Sala de Ana")
        tap("Sala de Ana")
        option("Salir de la sala")
        see("Todavía no estás en ninguna sala")
        // After leaving, Ana's room no longer lists me among its members.
        until { ana.ocioList().single { it.str("code") == code }["members"].toString().contains(me).not() }

        hub("Crear")
        type("Título", "Mía")
        tap("Crear")
        see("Sala creada. Código")
        hub("Mía")
        tap("Mía")
        option("Editar sala")
        type("Título", "Mía nueva")
        tap("Guardar")
        see("Mía nueva")
        // Closing my room empties the hub again.
        option("Cerrar sala")
        see("Todavía no estás en ninguna sala")
        // A separate client signed in as me checks the server; its room list ends up empty after
        // leaving Ana's room and closing mine.
        val mine = ShhhClient(stub.url, "murmur-local-key").also { runBlocking { it.signIn(me, "secret1") } }
        until { mine.ocioList().isEmpty() }
    }
}
