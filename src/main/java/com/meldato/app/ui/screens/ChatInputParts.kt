/*
 * Building blocks of the chat input bar: icon composables, the reply preview text, a recording
 * timer, a cancel helper and the hold-to-record pointer gesture. The recording, slide,
 * cancel-armed, start-time and tick states come from the caller as mutable state objects. This
 * lets the gesture, the timer and the cancel button read and write the same values. The gesture
 * starts audio and sets recording. Releasing sends the file through onSendAudio. Sliding past the
 * threshold, or calling cancelRec, discards the recording and resets that shared state.
 */
package com.meldato.app.ui.screens

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.MessageKind
import kotlinx.coroutines.delay
import java.io.File

/** Sliding the held mic this far left (px) arms the cancel; the pill stops at -180. */
private const val CancelSlidePx = -120f

/**
 * Text of the message being replied to. A text message keeps its emote tokens, so the banner can
 * draw them; any other kind gets its short preview ("Foto", "Audio", …).
 */
internal fun previewBody(msg: ChatMessage): String =
    if (msg.kind == MessageKind.Text && !msg.deleted) msg.body else msg.previewText()

@Composable
internal fun ChatIconClose() = Icon(Icons.Filled.Close, "Cancelar respuesta")

@Composable
internal fun ChatIconAttach() = Icon(Icons.Filled.AttachFile, "Adjuntar archivo")

@Composable
internal fun ChatIconPoke() = Icon(Icons.Filled.EmojiEmotions, "Emotes")

@Composable
internal fun ChatPlaceholder() = Text("Escribí un mensaje")

@Composable
internal fun ChatIconNudge() = Icon(Icons.Filled.Vibration, "Zumbido")

@Composable
internal fun ChatIconSend() = Icon(Icons.AutoMirrored.Filled.Send, "Enviar")

@Composable
internal fun ChatIconMic() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    // The Box fills its parent and centres the icon, so the whole mic area shows as one target.
    Icon(Icons.Filled.Mic, "Mantené para grabar")
}

@Composable
internal fun RecordingCancelIcon(scheme: ColorScheme) = Icon(Icons.Filled.Delete, "Cancelar grabación", tint = scheme.error)

/** Elapsed time of the recording; it ticks only while shown, that is while recording. */
@Composable
internal fun RecordingTimer(recTick: MutableLongState, recStartedAt: MutableLongState, cancelArmed: MutableState<Boolean>) {
    // Keyed on Unit, so the loop starts once when the timer enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            recTick.longValue = System.currentTimeMillis()
            // Ticking every 250 ms lets the seconds display change within a quarter second of each
            // full second.
            delay(250)
        }
    }
    // Example: started at 1000 ms with a tick at 66500 ms gives 65 s, shown as "1:05". A tick
    // earlier than the start shows 0:00.
    val secs = ((recTick.longValue - recStartedAt.longValue) / 1000).coerceAtLeast(0)
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("● %d:%02d".format(secs / 60, secs % 60), style = MaterialTheme.typography.labelLarge)
        Text(
            if (cancelArmed.value) "Soltá para cancelar" else "‹ Deslizá para cancelar",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Drops the recording under way and puts the bar back. */
internal fun cancelRec(
    audio: ChatAudio,
    context: Context,
    recording: MutableState<Boolean>,
    recSlidePx: MutableFloatState,
    cancelArmed: MutableState<Boolean>,
) {
    // Stops and discards the audio first, then resets the bar's state. The slide goes back to 0 so
    // the pill returns to its place.
    audio.cancel()
    recording.value = false
    recSlidePx.floatValue = 0f
    cancelArmed.value = false
    Toast.makeText(context, "Audio descartado", Toast.LENGTH_SHORT).show()
}

/**
 * Press and hold the mic to record, release to send, slide left to cancel. Without the mic
 * permission a press only asks for it. The reply target goes with the voice note and is cleared.
 */
internal suspend fun PointerInputScope.recordingGesture(
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    haptic: HapticFeedback,
    micOk: MutableState<Boolean>,
    audio: ChatAudio,
    context: Context,
    recStartedAt: MutableLongState,
    recTick: MutableLongState,
    recording: MutableState<Boolean>,
    recSlidePx: MutableFloatState,
    cancelArmed: MutableState<Boolean>,
    onSendAudio: (File, Long, ChatMessage?) -> Unit,
    replyingTo: MutableState<ChatMessage?>,
) = awaitEachGesture {
    val down = awaitFirstDown()
    // Without permission the press only launches the request. Even if permission is granted, the
    // user must press again to record.
    if (!micOk.value) {
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return@awaitEachGesture
    }
    // A failed start changes no state, so recording stays false and the timer never appears.
    if (runCatching { audio.start(context) }.isFailure) {
        Toast.makeText(context, "No se pudo grabar", Toast.LENGTH_SHORT).show()
        return@awaitEachGesture
    }
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // The tick is set to the start time so the timer's first frame reads 0:00 rather than an older
    // value.
    recStartedAt.longValue = System.currentTimeMillis()
    recTick.longValue = recStartedAt.longValue
    recording.value = true
    // recording is checked only at the top of the loop, so a cancel from outside is noticed when
    // the next pointer event arrives.
    while (recording.value) {
        // A missing change for the first pointer's id is treated like a release.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        // The offset is measured from where the finger went down; moving left makes it negative.
        recSlidePx.floatValue = change.position.x - down.position.x
        // Arming tracks the finger both ways: a slide to -130 px arms the cancel, and moving back
        // to -100 px disarms it.
        cancelArmed.value = recSlidePx.floatValue < CancelSlidePx
    }
    // The cancel button may already have dropped it.
    if (!recording.value) return@awaitEachGesture
    if (cancelArmed.value) {
        cancelRec(audio, context, recording, recSlidePx, cancelArmed)
        return@awaitEachGesture
    }
    // recording is cleared before audio.stop() so the timer leaves the screen at once.
    recording.value = false
    recSlidePx.floatValue = 0f
    // A null result from stop() sends nothing and keeps the reply target. Otherwise the file, its
    // length in ms and the current reply target are sent.
    audio.stop()?.let { (file, ms) ->
        onSendAudio(file, ms, replyingTo.value)
        replyingTo.value = null
    }
}
