/*
 * Drives the whole app under Robolectric against the shared stub server, using freshly named
 * accounts so tests can share server state. Each test starts MainActivity through setup, waits on
 * the compose tree with until, see and tap, and checks side effects through Robolectric shadows:
 * sounds through ShadowMediaPlayer instances recorded as they are created, notifications through
 * the NotificationManager shadow, and started activities and services through the application and
 * activity shadows. Push data goes straight into a MsnFirebaseService instance; tests push both
 * before and after start to cover background and foreground handling.
 */
package com.meldato.app

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.meldato.app.data.ShhhClient
import com.meldato.app.model.Presence
import com.meldato.app.model.UiEvent
import com.meldato.app.ocio.OcioOverlayService
import com.meldato.app.push.MsnFirebaseService
import com.meldato.app.push.MsnNotifications
import com.meldato.app.ui.NudgeEventCollector
import com.meldato.app.ui.screens.markOnboardingDone
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.StubServer

/** The app as MsnApp and MainActivity join it: start, sounds, push, update and the Ocio player. */
@RunWith(AndroidJUnit4::class)
class AppShellTest {
    /**
     * An empty rule: it launches no activity itself, so each test starts MainActivity through
     * start and the rule only finds and waits on its compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer.shared()
    private val app get() = ApplicationProvider.getApplicationContext<MsnApp>()
    // Sounds may start on the thread an event arrived on.
    private val players = CopyOnWriteArrayList<ShadowMediaPlayer>()

    /** Raw sounds played, in order. */
    private fun played() = players.map { it.sourceResId }

    @Before
    fun sounds() {
        // Every source reports a 100 ms duration and no preparation delay, so a player for any raw
        // resource can be prepared without registering each resource.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // JUnit makes a new test instance per test, so players starts empty in every test.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    /**
     * Appends the last nine digits of System.nanoTime, for example "yo" plus "123456789" gives
     * "yo123456789", so accounts from different tests do not clash on the shared server.
     */
    private fun fresh(prefix: String) = prefix + System.nanoTime().toString().takeLast(9)

    /**
     * Registers a new account through the app's own repository, which also leaves the app signed
     * in as it; returns the user name.
     */
    private fun signIn() = fresh("yo").also { runBlocking { app.repo.registerServer(it, "secret1", "Yo $it", Presence.Online) } }

    /**
     * A second account on its own ShhhClient, so tests can send messages as another user; returns
     * that client and its name.
     */
    private fun peer(): Pair<ShhhClient, String> {
        val client = ShhhClient(stub.url, "murmur-local-key")
        val name = fresh("beto")
        runBlocking { client.signUp(name, "secret2", "Beto $name") }
        return client to name
    }

    /**
     * setup drives the activity through create, start and resume; the optional intent stands for a
     * notification tap.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Polls check for up to 10 s and fails the test on timeout.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000, check)
    /**
     * Counts substring matches, so see("Mensajes cifrados") also finds the longer welcome text.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun see(text: String) = until { count(text) > 0 }
    /**
     * Unlike count, tap matches the whole text, then clicks the first match.
     */
    private fun tap(text: String) {
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /**
     * Created once per test on first use; create runs the service's onCreate.
     */
    private val fcm by lazy { Robolectric.buildService(MsnFirebaseService::class.java).create().get() }
    /**
     * Builds a data-only message and calls the handler directly, so no real push delivery is
     * involved.
     */
    private fun push(vararg data: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())

    @Test
    fun firstStartShowsTheTourThenWelcome() {
        start()
        tap("Saltar")
        see("Mensajes cifrados, solo entre ustedes.")
        assertEquals(0, count("Saltar"))
    }

    @Test
    fun signedInStartGoesHomeAndSigningInPlaysTheOnlineSound() {
        val me = signIn()
        start()
        see("Contactos")
        app.repo.signOut()
        see("Mensajes cifrados")
        runBlocking { app.repo.signInServer(me, "secret1", me, Presence.Online) }
        see("Contactos")
        // Equality rather than membership: the start while signed in and the sign-out must have
        // played nothing, and signing in again exactly one online sound.
        until { played() == listOf(R.raw.online) }
    }

    @Test
    fun pushTokenReachesTheServer() {
        val me = signIn()
        fcm.onNewToken("tok-$me")
        // The token passed to onNewToken must be stored on the server under the signed-in user.
        until { stub.pushTokens(me) == listOf("tok-$me") }
    }

    @Test
    fun messagePushNotifiesInTheBackgroundUnlessFilteredAndItsTapOpensTheChat() {
        signIn()
        val beto = peer().second
        runBlocking { app.repo.ensureContact(beto) }
        // No activity is started yet, so these pushes arrive with the app in the background.
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val msg = arrayOf("title" to "Beto", "body" to "hola", "chat_id" to beto)
        // Three pushes, each stopped by a different filter: message notifications off, Ocio
        // notifications off, then the chat muted.
        app.repo.notify.messages = false
        push(*msg)
        app.repo.notify.ocio = false
        push("type" to "ocio_room", "body" to "Sala abierta")
        app.repo.notify.messages = true
        app.repo.setChatMuted(beto, true)
        push(*msg)
        assertEquals(0, shadowOf(nm).size())

        app.repo.setChatMuted(beto, false)
        push(*msg)
        // single also asserts that exactly one notification was shown.
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals(MsnNotifications.CHANNEL_ID, shown.channelId)
        // The intent saved in the notification's pending intent is later used as the launch
        // intent, as if the user had tapped it.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(beto, tap.getStringExtra("chat_id"))
        // The compose rule resumes AppNav's effect on the network thread that ends ensureChatReady, so
        // the main-thread check is relaxed (as InstantTaskExecutorRule does) while this thread waits,
        // idle, until the effect has navigated and cleared notifyChat.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        // The delegate is restored in finally so that a failing start does not leave the relaxed
        // thread check in place for later tests.
        try {
            start(tap)
            val end = System.currentTimeMillis() + 10_000
            // There is no assertion here; if the deadline passes, the see below fails instead.
            while (app.repo.notifyChat.value != null && System.currentTimeMillis() < end) Thread.sleep(20)
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        see("Escribí un mensaje")

        // In the foreground nothing shows.
        nm.cancelAll()
        // The activity from start(tap) is still running, so this push counts as foreground.
        push(*msg)
        assertEquals(0, shadowOf(nm).size())
    }

    @Test
    fun nudgePushSoundsOnlyInTheBackgroundAndOncePerNudge() {
        // The same id twice in the background must sound once.
        push("type" to "nudge", "id" to "n1")
        push("type" to "nudge", "id" to "n1")
        start()
        // After start, the nudge arrives in the foreground, so the single nudge sound in the list
        // comes from n1.
        push("type" to "nudge", "id" to "n2")
        assertEquals(listOf(R.raw.nudge), played())
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun incomingEventsPlaySoundsAndShowErrors() {
        val me = signIn()
        val beto = peer().first
        start()
        var n = 0
        // Sent until realtime has joined and the message sound plays.
        until {
            // n++ % 25 == 0 sends on the first check and on every 25th after it, because a message
            // sent before realtime has joined plays no sound.
            if (n++ % 25 == 0) runBlocking { beto.sendMessage(me, "Text", "hola") }
            R.raw.message in played()
        }
        runBlocking { beto.sendMessage(me, "Nudge", "") }
        until { R.raw.nudge in played() }
        // An error event emitted on the repository must show its text on screen.
        app.repo.emit(UiEvent.Type.Error, null, "No se pudo salir")
        see("No se pudo salir")
    }

    @Test
    fun nudgeEventsShakeOncePerNudgeAndHonourThePreferences() = runBlocking {
        val token = mutableLongStateOf(0L)
        val chat = mutableStateOf<String?>(null)
        // The collector is given its state holders directly: token counts shakes and chat holds
        // the chat that last nudged.
        val collector = NudgeEventCollector(app.repo, app.sounds, chat, token, SnackbarHostState())
        collector.emit(UiEvent(UiEvent.Type.Nudge, "beto", "m1"))
        assertEquals(1L to "beto", token.longValue to chat.value)
        // The same nudge (by push and by realtime) shakes once; one without id always shakes.
        collector.emit(UiEvent(UiEvent.Type.Nudge, "beto", "m1"))
        // The repeated m1 is ignored, while the nudge without an id shakes, so the count reaches 2
        // and chat becomes "ana".
        collector.emit(UiEvent(UiEvent.Type.Nudge, "ana", null))
        assertEquals(2L to "ana", token.longValue to chat.value)
        // With nudge and message notifications off, the m2 nudge must not shake, and an Info event
        // never shakes.
        app.repo.notify.nudges = false
        app.repo.notify.messages = false
        collector.emit(UiEvent(UiEvent.Type.Nudge, "beto", "m2"))
        collector.emit(UiEvent(UiEvent.Type.Info, "beto", "m3"))
        assertEquals(2L, token.longValue)
        // Exactly two sounds, one for each shake; the suppressed nudge and the Info event played
        // none.
        assertEquals(listOf(R.raw.nudge, R.raw.nudge), played())
    }

    @Test
    fun updatePromptSnoozesDownloadsVerifiesAndInstallsAfterThePermission() {
        val apk = ByteArray(1_100_000) { it.toByte() }
        // Release with version code 70 and the repeating byte pattern above as its APK; the
        // download is later checked against this size.
        stub.publishRelease(70, "1.0.20", apk, "- Arreglos")
        try {
            signIn()
            val first = start()
            tap("Más tarde")
            // The preference holds the time at which the snooze ends; subtracting now leaves the
            // time remaining.
            val snooze = app.getSharedPreferences("pokechat", 0).getLong("update_snooze", 0L) - System.currentTimeMillis()
            // 28,800,000 ms is 8 hours; the 10 s below that allows for the time between the tap
            // and this read.
            assertTrue(snooze in 28_790_000L..28_800_000L)
            // A new start does not reopen it while snoozed; the banner does.
            first.pause().stop().destroy()
            // The first activity is destroyed so that this start decides afresh whether the prompt
            // opens.
            val activity = start().get()
            see("Nueva versión 1.0.20")
            assertEquals(0, count("Más tarde"))
            // The banner's button opens the prompt; "Actualizar ahora" starts the download.
            tap("Actualizar")
            tap("Actualizar ahora")
            // Downloaded and verified, but Android has not allowed installs yet.
            tap("Permitir")
            // Progress 1 means the download has finished; the file size must match the published
            // APK.
            assertEquals(1f, app.repo.updateProgress.value)
            assertEquals(apk.size.toLong(), File(app.cacheDir, "updates/murmurapp-70.apk").length())
            // The permission tap launched the unknown-sources settings screen for a result.
            val settings = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

            val pm = shadowOf(app.packageManager)
            // Grants installs and registers an activity that resolves ACTION_VIEW for the APK MIME
            // type, so the install intent has a target.
            pm.setCanRequestPackageInstalls(true)
            val installer = ComponentName("com.android.packageinstaller", "Installer")
            pm.addActivityIfNotPresent(installer)
            pm.addIntentFilterForActivity(
                installer,
                IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive").apply { addCategory(Intent.CATEGORY_DEFAULT) },
            )
            // Returns RESULT_OK as if the user had come back from settings, which must lead to the
            // install.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
            // Skips started activities until the first ACTION_VIEW one; first throws if the
            // sequence ends without one.
            val install = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            // The APK is handed over as a content URI under the app's files authority rather than
            // as a file path.
            assertEquals("content://com.meldato.app.files/updates/murmurapp-70.apk", install.data.toString())
        } finally {
            // Same version as the app: no update for the tests that follow.
            stub.publishRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, ByteArray(0))
        }
    }

    @Test
    fun ocioFloatsInsideTheAppOrInAnOverlayWindowThatExpandsAndCloses() {
        signIn()
        start()
        see("Contactos")
        // Without overlay permission the player floats inside the app; close counts its "Cerrar"
        // buttons.
        app.ocio.play("${stub.url}/vivo.m3u8", "Vivo")
        val close = { compose.onAllNodesWithContentDescription("Cerrar").fetchSemanticsNodes().size }
        until { close() == 1 }
        // A plain tap on the mini player, with no drag, opens the Ocio tab.
        compose.onAllNodesWithContentDescription("Cerrar").onFirst().onParent().performTouchInput { click() }
        see("Mis salas")
        tap("Contactos")
        compose.onAllNodesWithContentDescription("Cerrar").onFirst().performClick()
        // Closing clears the URL, which is what ends playback.
        until { close() == 0 && app.ocio.url.value.isEmpty() }

        // With overlay permission granted, playing again must start the overlay service; started
        // services are cleared first so the one checked comes from this play.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).clearStartedServices()
        app.ocio.play("${stub.url}/vivo.m3u8", "Vivo")
        until { shadowOf(app).peekNextStartedService()?.component?.className == OcioOverlayService::class.java.name }
        // Robolectric only records startService, so the service is built by hand to run its
        // onCreate.
        val service = Robolectric.buildService(OcioOverlayService::class.java).create()
        assertTrue(OcioOverlayService.running)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Overlay windows are the window manager's views that contain a view tagged "player".
        val overlay = { wm.views.filter { it.findViewWithTag<View>("player") != null } }
        val window = overlay().single()
        // The in-app mini player must be hidden while the overlay shows.
        assertEquals(0, close())
        // A tap brings the app to the front on the Ocio tab.
        window.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        see("Mis salas")
        window.findViewWithTag<View>("close").performClick()
        assertEquals("", app.ocio.url.value)
        // Destroying the service must remove its window and clear running.
        service.destroy()
        assertTrue(overlay().isEmpty() && !OcioOverlayService.running)
    }
}
