/*
 * Shows a floating, draggable mini window that plays the app-wide Ocio player, plus a reusable
 * composable that binds that player to a Media3 PlayerView. FloatingOcioPlayer keeps its own
 * on-screen offset, limits drags to the screen, calls onExpand on a tap or on a drag that barely
 * moved, and calls onClose from its close button. OcioPlayerView takes the player and a surface
 * generation counter from the application object. It re-binds the view whenever either one
 * changes.
 */
package com.meldato.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.meldato.app.MsnApp
import com.meldato.app.R
import kotlin.math.roundToInt

/** Reproductor flotante arrastrable; tap (sin arrastrar) expande. Cierre manual. */
@Composable
fun FloatingOcioPlayer(onExpand: () -> Unit, onClose: () -> Unit) {
    val density = LocalDensity.current
    val screen = LocalConfiguration.current
    // The bounds leave 8dp beside the 200dp-wide window. The window is 112.5dp tall at 16:9, so
    // 47.5dp stays free below it. On a 411dp-wide screen, x can reach 203dp in pixels.
    val maxX = with(density) { (screen.screenWidthDp.dp - 208.dp).toPx() }
    val maxY = with(density) { (screen.screenHeightDp.dp - 160.dp).toPx() }

    // These are the start offsets from the top-left corner in pixels. They are clamped only while
    // a drag runs, not when the screen size changes.
    var ox by remember { mutableFloatStateOf(with(density) { 16.dp.toPx() }) }
    var oy by remember { mutableFloatStateOf(with(density) { 140.dp.toPx() }) }

    Surface(
        modifier = Modifier
            .offset { IntOffset(ox.roundToInt(), oy.roundToInt()) }
            .width(200.dp)
            .aspectRatio(16f / 9f)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                // Reset at every drag start, this flag records whether the pointer really moved
                // during this gesture.
                var dragged = false
                // Each delta whose |x|+|y| is above 3px marks the gesture as a drag. Deltas of 2px
                // and 1px (total 3) do not. The coerceAtLeast(0f) keeps the range valid when the
                // screen is smaller than the window, since coerceIn throws if its maximum is below
                // its minimum.
                detectDragGestures(
                    onDragStart = { dragged = false },
                    onDragEnd = { if (!dragged) onExpand() },
                    onDragCancel = { },
                    onDrag = { change, drag ->
                        change.consume()
                        if (kotlin.math.abs(drag.x) + kotlin.math.abs(drag.y) > 3f) dragged = true
                        ox = (ox + drag.x).coerceIn(0f, maxX.coerceAtLeast(0f))
                        oy = (oy + drag.y).coerceIn(0f, maxY.coerceAtLeast(0f))
                    },
                )
            }
            // A plain tap never passes the drag slop, so it expands here; a drag cancels it.
            .pointerInput(Unit) { detectTapGestures(onTap = { onExpand() }) },
        shape = RoundedCornerShape(12.dp),
        color = Color.Black,
    ) {
        // The video fills the box, and the close button is layered above it in the top-end corner.
        Box(Modifier.fillMaxSize()) {
            OcioPlayerView(Modifier.fillMaxSize())

            Row(
                Modifier.align(Alignment.TopEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The 28dp circle has a 55% black backing, so the white icon stays readable over
                // bright video.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .padding(2.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = Color.White, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/** The shared player's view, as the mini player and the Ocio tab show it. */
@Composable
fun OcioPlayerView(modifier: Modifier) {
    // The application context must be MsnApp, otherwise this cast throws.
    val ocio = (LocalContext.current.applicationContext as MsnApp).ocio
    // A new surfaceGen value causes recomposition, which runs update and re-binds the view.
    val surfaceGen by ocio.surfaceGen.collectAsState()
    AndroidView(
        modifier = modifier,
        factory = { cx ->
            PlayerView(cx).apply {
                // No built-in controls are shown. The surrounding UI supplies the close button and
                // tap handling.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                keepScreenOn = true
                // The generation tag is not set here. The first update therefore reads null,
                // re-binds once and stores the current generation.
                player = ocio.player
            }
        },
        update = { pv ->
            // Re-attach the player when it changed or the surface generation moved on
            val gen = pv.getTag(R.id.ocio_surface_gen) as? Int
            if (pv.player != ocio.player || gen != surfaceGen) {
                // Clearing the player first matters because PlayerView ignores a setPlayer call
                // with the player it already holds. Without this step, a new generation with the
                // same player would not re-bind the surface.
                pv.player = null
                pv.player = ocio.player
                pv.setTag(R.id.ocio_surface_gen, surfaceGen)
            }
        },
        onRelease = { pv -> pv.player = null },
    )
}
