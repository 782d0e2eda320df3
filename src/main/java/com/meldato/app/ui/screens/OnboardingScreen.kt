/*
 * Shows a swipeable onboarding tour whose page list is built once, with a Notifications page only
 * on API 33 and up, and where any page may carry a TourPerm. The bottom controls follow the
 * current page: if that page's permission is missing, they launch the matching runtime dialog or
 * settings screen; otherwise they move to the next page through next(), which calls onFinished on
 * the last page. A shared MutableIntState tick is bumped on every resume and every launcher
 * result, and granted() reads it, so status text and buttons recompute when the user comes back.
 * Two separate helpers read and write a done flag in private SharedPreferences; the screen itself
 * only reports completion through onFinished.
 */
package com.meldato.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meldato.app.R
import com.meldato.app.ocio.OcioPlayback
import com.meldato.app.ui.isLandscape
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.Murmur
import kotlinx.coroutines.launch

/**
 * Guided tour: one page per section, each with what it does and, for
 * anything that touches the OS, a button that asks for that permission.
 */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    // The context serves both the permission checks and the package: URIs given to the settings
    // intents.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The landscape flag shrinks the paddings, spacers, logo and icon circle all through the
    // screen.
    val wide = isLandscape()
    // remember has no keys, so the list is built once for this composition; the SDK check cannot
    // change while the process runs, so the page count stays fixed.
    val pages = remember {
        buildList {
            add(TourPage("Bienvenido a Murmurapp",
                "Te mostramos las secciones y pedimos los permisos. En cada uno te decimos para qué se usa. Podés saltear y activarlos después.",
                logo = true))
            add(TourPage("Chats",
                "Mensajes privados cifrados. Ves el último que llegó, podés fijar, silenciar y buscar dentro de la conversación.",
                icon = Icons.Default.ChatBubble))
            add(TourPage("Contactos",
                "Tus amigos se agrupan por En línea, Ocupado, Ausente o Desconectado. Un toque abre el chat; la foto, el perfil.",
                icon = Icons.Default.People))
            add(TourPage("Ocio",
                "Salas con código para mirar un stream juntos, a pantalla completa, con el chat al lado.",
                icon = Icons.Default.Movie))
            add(TourPage("Perfil",
                "Tu @usuario, estado y avisos. Copiá tu usuario o invitá a un amigo desde acá.",
                icon = Icons.Default.Person))
            // POST_NOTIFICATIONS only exists as a runtime permission from API 33, so older devices
            // get no Notifications page. The tour has 10 pages on API 33 and up, and 9 below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // This is the only page that depends on the device, and the only one whose perm is
                // Notifications, so that launcher is only reachable on API 33 and up.
                add(TourPage("Notificaciones",
                    "Para avisarte cuando te escriben o te mandan un zumbido, aunque Murmurapp esté cerrada. Sin esto, no suena nada afuera de la app.",
                    icon = Icons.Default.Notifications, perm = TourPerm.Notifications))
            }
            add(TourPage("Micrófono",
                "Para grabar y mandar audios en los chats. Solo se usa cuando vos mantenés el botón de grabar. No escucha en segundo plano.",
                icon = Icons.Default.Mic, perm = TourPerm.Mic))
            add(TourPage("Ventana flotante",
                "Para que el cine de Ocio siga en una ventanita si salís a otra app. Android lo llama \u201cmostrar sobre otras apps\u201d.",
                icon = Icons.Default.PictureInPictureAlt, perm = TourPerm.Overlay))
            add(TourPage("Actualizaciones",
                "Murmurapp se actualiza sola, sin Play Store. Android pide permiso para instalar APKs de esta app.",
                icon = Icons.Default.SystemUpdate, perm = TourPerm.Install))
            // The last page has a logo and no perm, so the bottom shows a single button labelled
            // Empezar that ends the tour.
            add(TourPage("Listo",
                "Ya podés crear tu cuenta o iniciar sesión. Si salteaste un permiso, la app te lo vuelve a pedir cuando lo necesite.",
                logo = true))
        }
    }
    // The page count lambda reads the remembered list, so it is 10 on API 33 and up and 9 below.
    val pager = rememberPagerState { pages.size }
    // Bumped on every resume and after each request so the
    // permission-state indicators under the cards re-evaluate.
    val permTick = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the observer is removed from the old one
    // and added to the new one. ON_RESUME is how a return from the overlay or install settings
    // screens is noticed.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permTick.intValue += 1
        }
        // An observer added while the owner is already resumed gets catch-up events up to the
        // current state, so the tick is also bumped once right away.
        lifecycle.lifecycle.addObserver(obs)
        // Removing the observer on dispose stops it from bumping the tick after the screen has
        // left the composition.
        onDispose { lifecycle.lifecycle.removeObserver(obs) }
    }

    // Permission requesters: runtime dialogs for notifications and mic,
    // the system settings screen for overlay and install.
    val reqNotify = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { permTick.intValue += 1 }
    // Each result callback ignores the granted boolean and only bumps the tick, because granted()
    // re-reads the real permission state.
    val reqMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { permTick.intValue += 1 }
    // Settings screens give no useful result, so the result code is ignored; the tick bump
    // together with ON_RESUME makes the overlay and install checks run again.
    val reqSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { permTick.intValue += 1 }

    // The bottom controls use currentPage, which can switch to the next page while a swipe is
    // still moving, so the buttons may change before the card settles.
    val page = pages[pager.currentPage]
    Column(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = if (wide) 8.dp else 16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Skip link, top-right; hidden on the last page.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top) {
            // lastIndex is size minus one, so with 10 pages Saltar shows on pages 0 through 8. It
            // calls onFinished directly and requests nothing.
            if (pager.currentPage < pages.lastIndex) {
                TextButton(onClick = onFinished) { Text("Saltar") }
            }
        }

        // weight(1f) gives the pager all the height left over after the skip row, the dots and the
        // buttons.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            val p = pages[index]
            // Each card scrolls vertically on its own, so long text still fits on a short
            // landscape screen.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The logo takes precedence over the icon; a page with neither shows only its
                // title and body.
                if (p.logo) {
                    Image(
                        painter = painterResource(R.drawable.logo_murmur),
                        contentDescription = null,
                        modifier = Modifier.size(if (wide) 88.dp else 120.dp),
                    )
                } else if (p.icon != null) {
                    Box(
                        Modifier.size(if (wide) 72.dp else 96.dp)
                            .clip(CircleShape)
                            .background(Msn.Teal.copy(alpha = 0.22f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(p.icon, null, Modifier.size(40.dp), tint = Msn.Teal)
                    }
                }
                Spacer(Modifier.height(if (wide) 12.dp else 22.dp))
                Text(p.title, style = MaterialTheme.typography.headlineSmall,
                    color = Murmur.Pearl, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                Text(p.body, style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center)

                // Only pages with a perm get a status line, green when it is granted and gold when
                // it is not.
                p.perm?.let { kind ->
                    Spacer(Modifier.height(16.dp))
                    // The tick is read inside this page's content, so this line recomposes as soon
                    // as any launcher returns or the app resumes.
                    val ok = granted(context, permTick, kind)
                    Text(
                        if (ok) "Listo: este permiso ya está activo."
                        else "Todavía no está activo.",
                        style = MaterialTheme.typography.labelLarge,
                        color = if (ok) Msn.Teal else Murmur.Gold,
                    )
                }
            }
        }

        // Progress dots.
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per page; the current page's dot is drawn 8 dp and teal, the others 6 dp.
            pages.indices.forEach { i ->
                Box(
                    Modifier.padding(3.dp).size(if (i == pager.currentPage) 8.dp else 6.dp)
                        .clip(CircleShape)
                        .background(
                            if (i == pager.currentPage) Msn.Teal
                            else MaterialTheme.colorScheme.outlineVariant
                        )
                )
            }
        }

        val perm = page.perm
        // A granted permission falls through to the plain Next button. For example, once the mic
        // dialog is accepted, the callback bumps the tick, granted() returns true, and the Mic
        // page shows Siguiente.
        if (perm != null && !granted(context, permTick, perm)) {
            Button(
                onClick = {
                    when (perm) {
                        TourPerm.Notifications ->
                            reqNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
                        TourPerm.Mic ->
                            reqMic.launch(Manifest.permission.RECORD_AUDIO)
                        // The package: URI opens the overlay toggle for this app only; the user
                        // switches it and comes back, and the resume bump updates the page.
                        TourPerm.Overlay ->
                            reqSettings.launch(Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${context.packageName}")))
                        // This opens the per-app "install unknown apps" toggle, scoped the same
                        // way; granted() reads it back through canRequestPackageInstalls.
                        TourPerm.Install ->
                            reqSettings.launch(Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")))
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = MaterialTheme.shapes.large,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Msn.Teal,
                    contentColor = MaterialTheme.colorScheme.onPrimary),
            ) {
                Text(
                    when (perm) {
                        // The when over TourPerm is exhaustive, so a new kind must be handled
                        // here, in the launcher when above and in granted().
                        TourPerm.Notifications -> "Permitir notificaciones"
                        TourPerm.Mic -> "Permitir micrófono"
                        TourPerm.Overlay -> "Abrir ajustes de ventana"
                        TourPerm.Install -> "Permitir instalar actualizaciones"
                    }
                )
            }
            Spacer(Modifier.height(8.dp))
            // Ahora no skips this permission and moves on; it runs in a coroutine because
            // animateScrollToPage suspends.
            FilledTonalButton(onClick = { scope.launch { next(pager, pages, onFinished) } },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = MaterialTheme.shapes.large) { Text("Ahora no") }
        } else {
            Button(
                onClick = { scope.launch { next(pager, pages, onFinished) } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = MaterialTheme.shapes.large,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Msn.Teal,
                    contentColor = MaterialTheme.colorScheme.onPrimary),
            ) {
                // On the last page the label becomes Empezar, and the same next() call then ends
                // the tour.
                Text(if (pager.currentPage >= pages.lastIndex) "Empezar" else "Siguiente")
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Suppress("UNUSED_EXPRESSION")
private fun granted(context: Context, permTick: MutableIntState, kind: TourPerm): Boolean {
    // Reading the state registers it with the calling composition, so every increment invalidates
    // that caller. The system permission checks are not observable state, so this read is what
    // makes them re-run.
    permTick.intValue // read so callers recompose when the tick changes
    return when (kind) {
        // Below API 33 notifications need no runtime grant, so this reports true.
        TourPerm.Notifications -> Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        TourPerm.Mic -> ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        TourPerm.Overlay -> OcioPlayback.canDrawOverlays(context)
        // This reflects the per-app "install unknown apps" setting that the Install button opens.
        TourPerm.Install -> context.packageManager.canRequestPackageInstalls()
    }
}

/**
 * Ends the tour on the last page and otherwise animates one page forward. With 9 pages, page 7
 * goes to 8, and page 8 calls onFinished.
 */
private suspend fun next(pager: PagerState, pages: List<TourPage>, onFinished: () -> Unit) {
    if (pager.currentPage >= pages.lastIndex) onFinished()
    else pager.animateScrollToPage(pager.currentPage + 1)
}

/**
 * The flag is false when the preferences file or key does not exist yet, so a fresh install sees
 * the tour.
 */
fun onboardingDone(context: Context): Boolean =
    context.getSharedPreferences("murmur_onboarding", Context.MODE_PRIVATE)
        .getBoolean("done", false)

/**
 * apply() updates the in-memory preferences at once and writes to disk in the background, so a
 * later onboardingDone call in the same process already returns true.
 */
fun markOnboardingDone(context: Context) =
    context.getSharedPreferences("murmur_onboarding", Context.MODE_PRIVATE)
        .edit().putBoolean("done", true).apply()
