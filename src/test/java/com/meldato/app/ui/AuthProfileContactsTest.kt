/*
 * Drives MainActivity under Robolectric against the shared StubServer: each test signs up its own
 * users through plain ShhhClient objects, then checks what the Compose tree shows and what the
 * server or app.repo holds afterwards. The helpers poll the tree or a suspend check for up to ten
 * seconds, so steps that cross the network or a coroutine settle before the next assertion.
 */
package com.meldato.app.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldato.app.MainActivity
import com.meldato.app.MsnApp
import com.meldato.app.data.NotifyPrefs
import com.meldato.app.data.ShhhClient
import com.meldato.app.data.str
import com.meldato.app.model.Presence
import com.meldato.app.ui.screens.markOnboardingDone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** Sign-up, login, profile, contacts, requests, a friend's profile and the chat list, as AppNav joins them. */
@RunWith(AndroidJUnit4::class)
class AuthProfileContactsTest {
    /**
     * An empty rule: it finds whatever activity Robolectric starts later, so each test picks its
     * own start-up path.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * One server serves every test in the run; usernames are made unique so accounts left by
     * earlier tests don't clash.
     */
    private val stub = StubServer.shared()
    private val app get() = ApplicationProvider.getApplicationContext<MsnApp>()

    private class User(val api: ShhhClient, val name: String, val shown: String)

    /** A user of a plain client; [shown] (its display name) starts with [word]. */
    private fun user(word: String): User {
        // The last nine digits of nanoTime make the name unique per call, e.g. "Ana" gives
        // "ana123456789", and the display name becomes "Ana ana123456789".
        val name = word.lowercase() + System.nanoTime().toString().takeLast(9)
        val api = ShhhClient(stub.url, "murmur-local-key")
        runBlocking { api.signUp(name, "secret1", "$word $name") }
        return User(api, name, "$word $name")
    }
    /**
     * Each side asks the other; the tests count on the crossing requests leaving both as friends,
     * with no accept step.
     */
    private fun friends(a: User, b: User) = runBlocking { a.api.sendFriendRequest(b.name); b.api.sendFriendRequest(a.name) }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /** Signs [me] in through the repository, past the tour, and opens [tab]. */
    private fun launch(me: User, tab: String? = null): MainActivity {
        // Marked before the activity starts, so it opens past the tour.
        markOnboardingDone(app)
        // Signing in before the activity is built means it starts on home instead of the login
        // screen.
        runBlocking { app.repo.signInServer(me.name, "secret1", me.name, Presence.Online) }
        return start().also { tab?.let(::tap) }
    }

    /**
     * Polls the semantics tree for up to 10 s; waitUntil throws if nothing matches by then.
     */
    private fun see(m: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun see(text: String) = see(hasText(text, substring = true))
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
    /** Brings a node of a scrolling screen into view (the default screen is small). */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    private fun tap(text: String) {
        see(hasText(text))
        // The same text can appear more than once, such as a title and its button; the first in
        // tree order is clicked.
        compose.onAllNodesWithText(text).onFirst().shown().performClick()
    }
    /**
     * onNodeWithText wants exactly one match; the field is found by its label or by the text it
     * currently holds, and its whole content is replaced.
     */
    private fun type(field: String, value: String) = compose.onNodeWithText(field).shown().performTextReplacement(value)
    private fun until(check: suspend () -> Boolean) = compose.waitUntil(10_000) { runBlocking { check() } }
    private fun longPress(text: String) = compose.onNodeWithText(text, substring = true).performTouchInput { longClick() }

    @Test
    fun tourThenRegisterChecksEachFieldAndEntersHome() {
        // There is no onboarding mark here, so the tour comes first and "Saltar" skips it.
        start()
        tap("Saltar")
        tap("Crear cuenta")
        see("Creá tu cuenta")
        fun attempt(name: String, user: String, password: String, confirm: String, error: String) {
            type("Nombre para mostrar", name); type("Usuario", user)
            type("Contraseña", password); type("Repetí la contraseña", confirm)
            tap("Crear cuenta")
            see(error)
        }
        val name = "nuevo" + System.nanoTime().toString().takeLast(9)
        // One failing rule per attempt, in the order blank name, bad username characters, password
        // under six characters, mismatch.
        attempt(" ", name, "secret1", "secret1", "Escribí un nombre para mostrar.")
        attempt("Nuevo", "no vale", "secret1", "secret1", "El usuario lleva letras, números y _")
        attempt("Nuevo", name, "123", "123", "La contraseña necesita al menos 6 caracteres.")
        attempt("Nuevo", name, "secret1", "secret2", "Las contraseñas no coinciden.")
        // One toggle shows both password fields.
        assertTrue(compose.onAllNodesWithText("secret2").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Mostrar contraseña").performClick()
        see("secret2")
        type("Repetí la contraseña", "secret1")
        tap("Crear cuenta")
        see("Sin chats todavía")
        assertEquals(name, app.repo.me.value.id)
    }

    @Test
    fun loginShowsTheServerErrorThenEnters() {
        val me = user("Yo")
        markOnboardingDone(app)
        start()
        tap("Iniciar sesión")
        // A wrong password makes the server refuse, and its error is shown before the retry with
        // the right one.
        type("Usuario", me.name); type("Contraseña", "otra123")
        tap("Entrar")
        see("Usuario o contraseña incorrectos")
        type("Contraseña", "secret1")
        tap("Entrar")
        see("Sin chats todavía")
    }

    @Test
    fun profileChangesPresenceAndSavesNameMessageAndBio() {
        val me = user("Yo")
        launch(me, "Perfil")
        // Tapping the current presence opens the choice; Ocupado is stored on the server as
        // "Busy".
        tap("En línea")
        tap("Ocupado")
        until { me.api.publicProfile(me.name).str("presence") == "Busy" }
        type("Nombre para mostrar", "Yo Nuevo"); type("Mensaje personal", "de viaje"); type("Bio", "hola")
        tap("Guardar")
        see("Guardado")
        until {
            val p = me.api.publicProfile(me.name)
            p.str("display_name") == "Yo Nuevo" && p.str("personal_message") == "de viaje" && p.str("bio") == "hola"
        }
    }

    @Test
    fun profileCopiesInvitesKeepsAlertsAndSignsOut() {
        val me = user("Yo")
        val activity = launch(me, "Perfil")
        compose.onNodeWithContentDescription("Copiar usuario").performClick()
        // The copied text is the username prefixed with @, and a toast confirms it.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("@${me.name}", clip.getItemAt(0).text.toString())
        assertEquals("Copiado @${me.name}", ShadowToast.getTextOfLatestToast())

        tap("Invitar a un amigo")
        // Sharing goes through a chooser whose wrapped EXTRA_INTENT carries the invite text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Agregame en Murmurapp: @${me.name}", send.getStringExtra(Intent.EXTRA_TEXT))

        // Switches in order: Mensajes, Zumbidos, Ocio.
        val switches = compose.onAllNodes(isToggleable())
        // One click turns each of the first two off; the third is left alone and NotifyPrefs still
        // reads it as on.
        switches[0].shown().performClick(); switches[1].shown().performClick()
        NotifyPrefs(app).run { assertFalse(messages); assertFalse(nudges); assertTrue(ocio) }

        tap("Cerrar sesión")
        see("Iniciar sesión")
        assertFalse(app.repo.signedIn.value)
    }

    @Test
    fun contactsGroupByPresenceAndSearch() {
        val (me, ana, beto) = listOf(user("Yo"), user("Ana"), user("Beto"))
        friends(me, ana); friends(me, beto)
        runBlocking { beto.api.updateMe(presence = "Busy", personalMessage = "en reunión") }
        launch(me, "Contactos")
        // Ana stays online and Beto is busy, so each gets a presence group heading; Beto's row
        // also shows his personal message.
        see("En línea"); see("Ocupado"); see(ana.shown); see("en reunión")
        // The search matches the personal message, so only Beto is left and the now empty online
        // group disappears with Ana.
        type("Buscar", "reunión")
        gone(ana.shown); gone("En línea")
        see(beto.shown)
    }

    @Test
    fun requestsAcceptDeclineAndTheAddFriendDialog() {
        val (me, ana, beto, caro) = listOf(user("Yo"), user("Ana"), user("Beto"), user("Caro"))
        runBlocking { ana.api.sendFriendRequest(me.name); beto.api.sendFriendRequest(me.name) }
        launch(me, "Contactos")
        see("Solicitudes recibidas")
        compose.onAllNodesWithText("Aceptar").onFirst().performClick() // Ana asked first
        see("Ahora son amigos")
        until { ana.api.contacts().any { it.str("username") == me.name } }
        // After Ana's acceptance only Beto's request is left, so the single Rechazar is his and
        // the received section goes away.
        tap("Rechazar")
        gone("Solicitudes recibidas")
        until { beto.api.friendRequests().toString().contains(me.name).not() }

        compose.onNodeWithContentDescription("Agregar contacto").performClick()
        // An unknown username gets the not-found message.
        type("Codigo", "nadie_" + caro.name)
        tap("Conectar")
        see("No existe ese usuario")
        // The field is now found by the wrong value it holds; a leading @ is accepted in the code.
        type("nadie_" + caro.name, "@" + caro.name)
        tap("Conectar")
        see("Solicitud enviada. Cuando acepte")
        see(caro.shown) // the outgoing row
        until { caro.api.friendRequests().toString().contains(me.name) }
    }

    @Test
    fun friendProfileMessagesRemovesBlocksAndUnblocks() {
        val (me, ana, beto, caro) = listOf(user("Yo"), user("Ana"), user("Beto"), user("Caro"))
        friends(me, ana); friends(me, beto); friends(me, caro)
        launch(me, "Contactos")
        // The first node whose entire text is "A" opens Ana's profile, the first of the three
        // friends.
        tap("A")
        tap("Enviar mensaje")
        gone("Enviar mensaje")
        compose.onNodeWithContentDescription("Back").performClick() // the chat's
        tap("Eliminar amigo")
        tap("Eliminar")
        see("Amigo eliminado")
        gone(ana.shown)
        // The removal reaches the server: Ana's own contact list ends up empty.
        until { ana.api.contacts().isEmpty() }

        // Home comes back on its first tab, once the snackbar no longer covers the tabs.
        gone("Amigo eliminado")
        tap("Contactos")
        tap("B")
        tap("Bloquear")
        // The first Bloquear opens a confirmation whose own Bloquear button is the last match on
        // screen.
        compose.onAllNodesWithText("Bloquear").onLast().performClick()
        see("Usuario bloqueado")
        gone("Usuario bloqueado")
        tap("Contactos")
        see("Bloqueados")
        // While blocked, Beto's messages to me are refused by the server.
        until { runCatching { beto.api.sendMessage(me.name, "Text", "hola") }.isFailure }
        tap(beto.shown)
        tap("Desbloquear")
        see("Usuario desbloqueado")
        // Beto's profile closed itself (he left both lists for a moment on the block, for good on the
        // unblock) and no second pop took home with it: back from a chat opened next lands home.
        gone("Usuario desbloqueado")
        tap("Contactos")
        tap(caro.shown)
        compose.onNodeWithContentDescription("Back").performClick()
        see("Contactos")
        until { runCatching { beto.api.sendMessage(me.name, "Text", "hola") }.isSuccess }
    }

    @Test
    fun chatListShowsLastMessageUnreadAndLongPressOptions() {
        val (me, ana, beto) = listOf(user("Yo"), user("Ana"), user("Beto"))
        friends(me, ana); friends(me, beto)
        // With no tab given, home opens on its first tab, the chat list, which is empty for new
        // friends.
        launch(me)
        see("Sin chats todavía")
        runBlocking { ana.api.sendMessage(me.name, "Text", "hola che") }
        // Both texts on one node means the row shows the message and an unread count of 1.
        see(hasText("hola che") and hasText("1"))
        runBlocking { beto.api.sendMessage(me.name, "Text", "qué tal") }
        see("qué tal")
        fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top
        // The newest chat sorts first, so Beto's row sits above Ana's.
        assertTrue(top("qué tal") < top("hola che"))

        longPress("hola che")
        tap("Fijar en la parte superior")
        compose.waitUntil(10_000) { top("hola che") < top("qué tal") }
        longPress("hola che")
        tap("Silenciar notificaciones")
        until { app.repo.isChatMuted(ana.name) }
        longPress("qué tal")
        tap("Ocultar chat")
        gone("qué tal")
        assertTrue(app.repo.contact(ana.name)!!.pinned)
    }
}
