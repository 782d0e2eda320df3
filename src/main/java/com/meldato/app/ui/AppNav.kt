/*
 * AppNav is the root composable of the app. It turns the repository's flows into Compose state,
 * builds the navigation graph, and moves the user between the sign-in routes and the in-app routes
 * whenever the signed-in state or a chat opened from a notification changes. It also runs the
 * update flow: it checks for updates on every route change and every five minutes, shows the
 * prompt unless it is snoozed, downloads the installer, asks for install permission and installs.
 * A set of flags is shared by tryInstall, startUpdateDownload, the settings launcher and the
 * prompt callbacks. installApk turns a downloaded file into an installer intent and returns either
 * null or a message the user can read.
 */
package com.meldato.app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.meldato.app.MsnApp
import com.meldato.app.audio.MsnSounds
import com.meldato.app.data.MessengerRepository
import com.meldato.app.ocio.OcioPlayback
import com.meldato.app.ui.components.FloatingOcioPlayer
import com.meldato.app.ui.screens.UpdatePrompt
import com.meldato.app.ui.screens.onboardingDone
import com.meldato.app.ui.theme.murmurFieldColors
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Several values are kept as State or MutableState objects rather than read through delegates,
 * because they are passed whole to the route destinations and the helper collectors, which read or
 * write them directly.
 */
@Composable
fun AppNav(repo: MessengerRepository, sounds: MsnSounds) {
    val nav = rememberNavController()
    val signedIn by repo.signedIn.collectAsStateWithLifecycle()
    // meState is held as a State so the home and chat destinations always read the latest value;
    // the me delegate is only for the add-contact dialog here.
    val meState = repo.me.collectAsStateWithLifecycle()
    val me by meState
    val contacts = repo.contacts.collectAsStateWithLifecycle()
    val blocked = repo.blocked.collectAsStateWithLifecycle()
    val peerReads = repo.peerReads.collectAsStateWithLifecycle()
    val allMessages = repo.messages.collectAsStateWithLifecycle()
    val typing = repo.typing.collectAsStateWithLifecycle()
    val busy = repo.busy.collectAsStateWithLifecycle()
    val error = repo.error.collectAsStateWithLifecycle()
    val leisure = repo.leisure.collectAsStateWithLifecycle()
    val lobby = repo.lobby.collectAsStateWithLifecycle()
    val lobbyLoading = repo.lobbyLoading.collectAsStateWithLifecycle()
    val ocioRooms = repo.ocioRooms.collectAsStateWithLifecycle()
    val activeRoom = repo.activeRoom.collectAsStateWithLifecycle()
    val ocioPublic = repo.ocioPublic.collectAsStateWithLifecycle()
    val uploads = repo.uploads.collectAsStateWithLifecycle()
    val incoming = repo.incomingRequests.collectAsStateWithLifecycle()
    val outgoing = repo.outgoingRequests.collectAsStateWithLifecycle()
    val appUpdateState = repo.appUpdate.collectAsStateWithLifecycle()
    val appUpdate by appUpdateState
    val notifyChat by repo.notifyChat.collectAsStateWithLifecycle()
    val updateProgress by repo.updateProgress.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The MainHomeDestination opens this dialog, and submitAddContact closes it. Both receive the
    // MutableState itself, so they write to the same state that showAdd reads.
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState
    val addValueState = remember { mutableStateOf("") }
    var addValue by addValueState
    val addErrorState = remember { mutableStateOf<String?>(null) }
    val addError by addErrorState
    // nudgeToken and nudgeChatId are written by NudgeEventCollector and passed unchanged to
    // ChatRouteContent, so both share the same instances.
    val nudgeToken = remember { mutableLongStateOf(0L) }
    val nudgeChatId = remember { mutableStateOf<String?>(null) }
    val showUpdateState = remember { mutableStateOf(false) }
    var showUpdate by showUpdateState
    // These four flags are the update prompt's internal state. installReady and needInstallPerm
    // together decide whether the prompt shows the install button or the permission button.
    var downloadingUpdate by remember { mutableStateOf(false) }
    var installReady by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<String?>(null) }
    var needInstallPerm by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val app = context.applicationContext as MsnApp
    val ocioFullscreenState = remember { mutableStateOf(false) }
    val ocioFullscreen by ocioFullscreenState
    val ocioFocusTickState = remember { mutableLongStateOf(0L) }
    var ocioFocusTick by ocioFocusTickState
    val ocioUrl by app.ocio.url.collectAsState()
    val ocioDismissed by app.ocio.dismissed.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // This preferences file holds update_snooze, a time in epoch milliseconds until which the
    // prompt is not opened on its own.
    val updatePrefs = remember { context.getSharedPreferences("pokechat", Context.MODE_PRIVATE) }
    // A signed-out user may stay on these routes. Any other route when signed out sends them to
    // welcome.
    val authRoutes = setOf("welcome", "login", "register", "onboarding")
    // Se decide una sola vez al entrar: el tour solo aparece sin sesión y sin haberlo completado.
    val showTour = remember { !onboardingDone(context) && !signedIn }
    // Returns false after reopening the prompt with installReady set. needInstallPerm hides the
    // install button and shows the settings button instead, because the prompt's installReady is
    // installReady && !needInstallPerm.
    fun tryInstall(file: File): Boolean {
        // Without permission to install from this source, the prompt is reopened in permission
        // mode rather than starting the installer.
        if (!context.packageManager.canRequestPackageInstalls()) {
            needInstallPerm = true
            showUpdate = true
            installReady = true
            return false
        }
        // installApk returns null when the installer activity was started, and otherwise returns
        // the message to show.
        val error = installApk(context, file)
        if (error != null) {
            updateError = error
            installReady = true
            showUpdate = true
            return false
        }
        return true
    }
    // The download runs in the composition's scope. installReady is set before tryInstall so that,
    // when the installer starts, the prompt already offers install again if the user comes back.
    fun startUpdateDownload() {
        scope.launch {
            downloadingUpdate = true
            updateError = null
            installReady = false
            try {
                val file = repo.downloadUpdate()
                installReady = true
                tryInstall(file)
            } catch (e: Exception) {
                updateError = readableError(e)
                installReady = false
            } finally {
                downloadingUpdate = false
            }
        }
    }
    // The callback runs however the user leaves the settings screen. It clears permission mode and
    // tries once more with the verified file. If no verified file exists, nothing changes. An
    // install failure reopens the prompt with the error.
    val installSettings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        needInstallPerm = false
        repo.verifiedUpdateApkOrNull()?.let { file ->
            installApk(context, file)?.let {
                updateError = it
                installReady = true
                showUpdate = true
            }
        }
    }
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Every time the route changes, a new check for updates is started. The next effect adds a
    // periodic check every 300_000 ms, which is five minutes, for as long as AppNav stays in
    // composition.
    LaunchedEffect(currentRoute) { repo.checkAppUpdate() }
    LaunchedEffect(Unit) {
        repo.checkAppUpdate()
        while (true) {
            delay(300_000)
            repo.checkAppUpdate()
        }
    }
    // With the default of 0L, any current time is later, so a device that has never snoozed counts
    // as not snoozed.
    fun updateSnoozed() = System.currentTimeMillis() < updatePrefs.getLong("update_snooze", 0L)
    // Keyed on appUpdate, so a new update value reopens the prompt. The snooze from onLater only
    // suppresses this automatic opening.
    LaunchedEffect(appUpdate) { if (appUpdate != null && !updateSnoozed()) showUpdate = true }

    // popUpTo(0) with inclusive removes the whole back stack, so Back cannot return from home to
    // login, or from welcome to a signed-in screen.
    LaunchedEffect(signedIn) {
        val current = nav.currentDestination?.route
        if (signedIn) {
            // The prefix checks match the chat/{id} and friend/{id} patterns for any id, so
            // opening a chat or profile does not trigger a redirect to home.
            val inApp = current == "home" || current?.startsWith("chat") == true || current?.startsWith("friend") == true
            if (!inApp) nav.navigate("home") { popUpTo(0) { inclusive = true } }
        } else if (current !in authRoutes) {
            nav.navigate("welcome") { popUpTo(0) { inclusive = true } }
        }
    }
    // The effect waits until the user is signed in. A failure in ensureChatReady is ignored and
    // navigation still happens. Home is pushed before the chat so Back from the chat lands on
    // home. clearNotifyChat comes last so this effect does not navigate again for the same id.
    LaunchedEffect(signedIn, notifyChat) {
        val id = notifyChat ?: return@LaunchedEffect
        if (!signedIn) return@LaunchedEffect
        runCatching { repo.ensureChatReady(id) }
        nav.navigate("home") { launchSingleTop = true }
        nav.navigate("chat/$id") { launchSingleTop = true }
        repo.clearNotifyChat()
    }
    // An error snackbar suspends the collector until it is dismissed, so later events wait.
    LaunchedEffect(Unit) { repo.events.collect(NudgeEventCollector(repo, sounds, nudgeChatId, nudgeToken, snack)) }
    LaunchedEffect(Unit) {
        // Each expand request bumps ocioFocusTick so MainHome receives a new value even when
        // already on home.
        app.ocio.expand.collect(OcioFocusCollector(nav, ocioFocusTickState))
    }
    // resumed and overlayOk are recomputed by sync, and showMini below depends on both.
    var resumed by remember { mutableStateOf(true) }
    var overlayOk by remember { mutableStateOf(OcioPlayback.canDrawOverlays(context)) }
    // El mini reproductor se dibuja dentro de la app solo si no hay permiso de overlay.
    val showMini = ocioUrl.isNotBlank() && !ocioDismissed && !ocioFullscreen && resumed && !overlayOk
    // The effect restarts when the url, dismissed or fullscreen value changes, so the overlay is
    // synced again with new values. The observer also calls sync on every lifecycle event, which
    // refreshes overlayOk after the user returns from a settings screen.
    DisposableEffect(lifecycleOwner, ocioUrl, ocioDismissed, ocioFullscreen) {
        fun sync() {
            resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            overlayOk = OcioPlayback.canDrawOverlays(context)
            app.ocio.syncOverlay(context, ocioFullscreen, resumed)
        }
        sync()
        val obs = LifecycleEventObserver { _, _ -> sync() }
        lifecycleOwner.lifecycle.addObserver(obs)
        ObserverDisposable(lifecycleOwner, obs)
    }
    Box {
        // The onboarding tour takes priority over both other starting routes. After that,
        // signed-in users start on home and everyone else on welcome.
        NavHost(navController = nav, startDestination = if (showTour) "onboarding" else if (signedIn) "home" else "welcome") {
            composable("onboarding") { OnboardingRoute(context, nav, this, it) }
            composable("welcome") { WelcomeRoute(nav, this, it) }
            composable("login") { LoginRoute(nav, repo, busy, error, this, it) }
            composable("register") { AppNavRegisterRoute(this, it, nav, repo, busy, error) }
            composable("home") {
                with(
                    MainHomeDestination(
                        scope, repo, nav, app, snack, meState, contacts, allMessages, leisure, lobby, incoming, outgoing,
                        blocked, appUpdateState, ocioRooms, activeRoom, ocioPublic, ocioFocusTickState, lobbyLoading,
                        showAddState, showUpdateState, ocioFullscreenState,
                    ),
                ) { invoke(it) }
            }
            composable("chat/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { back ->
                ChatRouteContent(
                    repo, nav, scope, contacts, allMessages, typing, meState, nudgeToken, nudgeChatId, snack, uploads,
                    blocked, peerReads,
                ).invoke(this, back)
            }
            composable("friend/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { back ->
                FriendProfileDestination(back, nav, repo, scope, blocked, contacts, snack)
            }
        }
        if (showMini) {
            // remember(nav) keeps one lambda per controller. ocioFocusTick is read through its
            // delegate when the lambda is called, so each tap increments the current value.
            val openOcioTab = remember(nav) { {
                ocioFocusTick += 1L
                if (nav.currentDestination?.route != "home") {
                    nav.navigate("home") { launchSingleTop = true }
                }
                Unit
            } }
            FloatingOcioPlayer(
                onExpand = openOcioTab,
                onClose = { app.ocio.dismiss() },
            )
        }
        // SnackbarHost comes last inside the Box, so it is drawn above the NavHost and the mini
        // player.
        SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter))
    }
    if (showAdd) {
        AlertDialog(
            onDismissRequest = { showAdd = false },
            confirmButton = {
                TextButton(onClick = {
                    // The dialog closes and the field clears only on success; on failure the
                    // dialog stays open with the message.
                    scope.launch { submitAddContact(repo, snack, addErrorState, addValueState, showAddState) }
                }) { Text("Conectar") }
            },
            dismissButton = { TextButton(onClick = { showAdd = false }) { Text("Cancelar") } },
            title = { Text("Sumar amigo") },
            text = {
                Column {
                    // The user's own id is shown so it can be given to a friend, who types it into
                    // the field below.
                    Text("Tu usuario: ${me.id}")
                    TextButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, repo.inviteText())
                        }
                        context.startActivity(Intent.createChooser(send, "Invitar amigo"))
                    }) { Text("Compartir mi contacto") }
                    Spacer(Modifier.height(8.dp))
                    Text("Usuario de tu amigo")
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        addValue,
                        { addValue = it },
                        Modifier.fillMaxWidth(),
                        placeholder = { Text("Codigo") },
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        colors = murmurFieldColors(),
                    )
                    addError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
        )
    }
    // appUpdate is a delegated property, so it is not smart-cast to non-null. That is why the
    // prompt reads it with !! after this check. A negative progress value is clamped to 0f.
    if (showUpdate && appUpdate != null) {
        UpdatePrompt(
            update = appUpdate!!,
            progress = updateProgress.coerceAtLeast(0f),
            downloading = downloadingUpdate,
            installReady = installReady && !needInstallPerm,
            error = updateError,
            onLater = {
                // Posponer el aviso 8 horas.
                updatePrefs.edit().putLong("update_snooze", System.currentTimeMillis() + 8 * 60 * 60 * 1000L).apply()
                showUpdate = false
                needInstallPerm = false
                installReady = false
                updateError = null
            },
            onDownload = { startUpdateDownload() },
            onInstall = {
                repo.verifiedUpdateApkOrNull()?.let { tryInstall(it) }
                    ?: run {
                        // Without a verified installer, installReady is cleared so the prompt
                        // falls back to offering the download again.
                        updateError = "No está el instalador. Descargalo de nuevo."
                        installReady = false
                    }
            },
            onCopyError = updateError?.let { err ->
                {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("error", err))
                    // onCopyError is null when there is no error, so the prompt gets no copy
                    // action. Likewise, onGrantInstall is only non-null in permission mode.
                    Toast.makeText(context, "Error copiado", Toast.LENGTH_SHORT).show()
                }
            },
            onGrantInstall = if (needInstallPerm) {
                {
                    // The package: uri opens the install-sources screen for this app specifically.
                    // Returning from it runs the installSettings callback above.
                    installSettings.launch(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.packageName),
                        ),
                    )
                }
            } else null,
        )
    }
}

/**
 * installApk returns null only after startActivity succeeds. Every other outcome returns a message
 * that can be shown to the user.
 */
private fun installApk(context: Context, file: File): String? {
    // A file smaller than 1,000,000 bytes is treated as incomplete. For example, a 400 KB partial
    // download is rejected before any intent is built.
    if (!file.exists() || file.length() < 1_000_000L) {
        return "El instalador no está o está incompleto."
    }
    return try {
        // The authority is the package name plus .files, so it must match the FileProvider
        // authority declared for this app, or getUriForFile throws. That error ends up in the
        // generic catch.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pm = context.packageManager
        // Resolving handlers first means an empty result returns a message rather than relying on
        // startActivity to throw.
        var targets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Si nadie abre el APK con VIEW, se prueba con INSTALL_PACKAGE.
        if (targets.isEmpty()) {
            intent.action = Intent.ACTION_INSTALL_PACKAGE
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
            targets = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        if (targets.isEmpty()) return "No se encontró el instalador de Android."
        // Read access to the content uri is granted explicitly to every resolved package, in
        // addition to the flag on the intent.
        targets.forEach { context.grantUriPermission(it.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        context.startActivity(intent)
        null
    } catch (e: ActivityNotFoundException) {
        "No se encontró el instalador de Android."
    } catch (e: SecurityException) {
        "Android bloqueó la instalación. Dá permiso de instalar apps."
    } catch (e: Exception) {
        // Any other failure is turned into text by readableError, the same function used for
        // download errors.
        readableError(e)
    }
}
