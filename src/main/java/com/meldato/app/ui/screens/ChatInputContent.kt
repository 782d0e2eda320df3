/*
 * Draws the composer bar at the bottom of a chat: a notice when the peer is blocked, otherwise an
 * optional reply banner above a row that is either a text field with attach, poke, nudge and send
 * or mic buttons, or a recording pill with a cancel button. ChatInputContent owns no state of its
 * own; it reads and writes MutableState handles supplied by the caller, and that is how it
 * coordinates with the screen. Text sends go through sendText, nudges through nudgeClick, and
 * recording is run by recordingGesture and cancelRec, which receive most of the same state
 * handles.
 */
package com.meldato.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.meldato.app.model.ChatMessage
import com.meldato.app.ui.components.EmoteRow
import com.meldato.app.ui.components.PokemonText
import com.meldato.app.ui.components.standaloneEmotes
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.murmurFieldColors
import java.io.File
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Each MutableState field is shared with the caller, so writes here, such as clearing draft or
 * replyingTo, are seen by the rest of the screen and trigger recomposition. recSlidePx holds the
 * horizontal drag distance of an ongoing recording in pixels, and cancelArmed marks that the drag
 * has reached the cancel point.
 */
internal class ChatInputContent(
    val blocked: Boolean,
    val scheme: ColorScheme,
    val replyingTo: MutableState<ChatMessage?>,
    val recording: MutableState<Boolean>,
    val audio: ChatAudio,
    val context: Context,
    val picker: ManagedActivityResultLauncher<String, Uri?>,
    val onNudge: () -> Unit,
    val onSend: (String, ChatMessage?) -> Unit,
    val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val haptic: HapticFeedback,
    val onSendAudio: (File, Long, ChatMessage?) -> Unit,
    val recSlidePx: MutableFloatState,
    val cancelArmed: MutableState<Boolean>,
    val recTick: MutableLongState,
    val recStartedAt: MutableLongState,
    val showPoke: MutableState<Boolean>,
    val draft: MutableState<String>,
    val nudgeBusy: MutableState<Boolean>,
    val micOk: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A blocked conversation gets only this notice, with no reply banner, text field, nudge or
        // recording controls.
        if (blocked) {
            Text(
                "Bloqueaste a esta persona. Desbloqueala desde su perfil para escribirle.",
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = scheme.onSurfaceVariant,
            )
            return
        }
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // takeIf yields null while recording, so the banner hides without clearing replyingTo.
            // It reappears when recording ends, and the reply target stays available to
            // recordingGesture for voice notes.
            replyingTo.value?.takeIf { !recording.value }?.let { reply ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.width(3.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(Msn.Teal))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = "Respondiendo a " + if (reply.fromMe) "vos" else reply.senderName,
                            style = MaterialTheme.typography.labelMedium,
                            color = Msn.Teal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        val previewText = previewBody(reply)
                        // Keyed on previewText, so standaloneEmotes runs again only when the
                        // preview text changes. A non-null result means the body is emotes only,
                        // and up to four of them are drawn instead of text.
                        val replyEmotes = remember(previewText) { standaloneEmotes(previewText) }
                        if (replyEmotes != null) {
                            EmoteRow(replyEmotes.take(4), size = 22.dp)
                        } else {
                            PokemonText(
                                previewText,
                                style = MaterialTheme.typography.bodySmall,
                                color = scheme.onSurfaceVariant,
                                emojiSize = 18.dp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Dismissing the banner drops the reply target, so the next text or audio
                    // message is sent with a null reply.
                    IconButton(onClick = { replyingTo.value = null }) {
                        ChatIconClose()
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, end = 8.dp, top = 8.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (recording.value) {
                    // Cancelling hands the audio recorder and the recording, slide and armed
                    // states to cancelRec, which resets them together.
                    IconButton(onClick = { cancelRec(audio, context, recording, recSlidePx, cancelArmed) }) {
                        RecordingCancelIcon(scheme)
                    }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .offset { IntOffset(recSlidePx.floatValue.roundToInt().coerceIn(-180, 0), 0) },
                        shape = RoundedCornerShape(16.dp),
                        color = if (cancelArmed.value) scheme.error else scheme.errorContainer,
                        contentColor = if (cancelArmed.value) scheme.onError else scheme.onErrorContainer,
                    ) {
                        RecordingTimer(recTick, recStartedAt, cancelArmed)
                    }
                } else {
                    IconButton(onClick = {
                        picker.launch("*/*")
                    }) {
                        ChatIconAttach()
                    }
                    IconButton(onClick = { showPoke.value = true }) { ChatIconPoke() }
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        placeholder = { ChatPlaceholder() },
                        maxLines = 4,
                        shape = MaterialTheme.shapes.large,
                        colors = murmurFieldColors(
                            unfocusedContainer = scheme.surfaceContainerHigh,
                            focusedContainer = scheme.surfaceContainerHigh,
                            unfocusedBorder = Color.Transparent,
                            focusedBorder = Color.Transparent,
                        ),
                    )
                }
                // The nudge button is hidden during recording and is otherwise always shown,
                // whatever the draft holds.
                if (!recording.value) {
                    // Disabled while nudgeBusy is true. nudgeClick sets it to true and this class
                    // never sets it back to false, so the caller must clear it after onNudge
                    // finishes.
                    FilledTonalIconButton(
                        onClick = { nudgeClick(onNudge, nudgeBusy) },
                        enabled = !nudgeBusy.value,
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = Msn.Yellow,
                            contentColor = Msn.Navy,
                        ),
                    ) {
                        ChatIconNudge()
                    }
                }
                // Whitespace-only drafts count as empty here, so "   " shows the mic rather than
                // send. This matches sendText, which would ignore such a body.
                if (draft.value.isNotBlank() && !recording.value) {
                    FilledIconButton(
                        onClick = { sendText(onSend, draft, replyingTo) },
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Msn.Teal),
                    ) {
                        ChatIconSend()
                    }
                } else {
                    Surface(
                        modifier = Modifier
                            .size(48.dp)
                            .pointerInput(micOk.value) {
                                recordingGesture(
                                    micLauncher, haptic, micOk, audio, context, recStartedAt, recTick,
                                    recording, recSlidePx, cancelArmed, onSendAudio, replyingTo,
                                )
                            },
                        shape = RoundedCornerShape(50),
                        color = if (recording.value) scheme.error else Msn.Teal,
                        contentColor = Color.White,
                    ) {
                        ChatIconMic()
                    }
                }
            }
        }
    }

    /**
     * Guards against a second tap that lands before recomposition has disabled the button, so
     * onNudge runs at most once per busy period.
     */
    private fun nudgeClick(onNudge: () -> Unit, nudgeBusy: MutableState<Boolean>) {
        if (nudgeBusy.value) {
            return
        }
        nudgeBusy.value = true
        onNudge()
    }

    /**
     * Sends the trimmed draft, so "  hi \n" goes out as "hi". The draft and reply banner are
     * cleared before onSend is called, and blank input returns early without changing any state.
     */
    private fun sendText(onSend: (String, ChatMessage?) -> Unit, draft: MutableState<String>, replyingTo: MutableState<ChatMessage?>) {
        val body = draft.value.trim()
        if (body.isEmpty()) {
            return
        }
        draft.value = ""
        // The reply target is read before replyingTo is cleared; otherwise onSend would always
        // receive null.
        val replyTarget = replyingTo.value
        replyingTo.value = null
        onSend(body, replyTarget)
    }
}
