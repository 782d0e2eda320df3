/*
 * Fills an open dropdown menu with four chat actions: view profile, mute, pin and clear. Each
 * item's click handler first sets the shared chatMenu state to false to hide the menu. It then
 * calls the matching callback, or for clearing sets confirmClear to true so a dialog elsewhere can
 * ask before anything is deleted. The mute and pin labels read the current Contact flags, so each
 * names the toggle it would perform.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.meldato.app.model.Contact

/** Items of the chat screen's overflow menu; every action closes the menu first. */
internal class ChatMenuContent(
    private val onOpenProfile: () -> Unit,
    private val onMute: () -> Unit,
    private val onPin: () -> Unit,
    private val chatMenu: MutableState<Boolean>,
    private val contact: Contact,
    private val confirmClear: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        DropdownMenuItem(
            text = { Text("View profile") },
            onClick = remember(onOpenProfile) {
                {
                    chatMenu.value = false
                    onOpenProfile()
                }
            }
        )
        DropdownMenuItem(
            text = { Text(if (contact.isMuted) "Unmute" else "Mute") },
            onClick = remember(onMute) {
                {
                    chatMenu.value = false
                    onMute()
                }
            },
            leadingIcon = { Icon(Icons.Default.Notifications, contentDescription = null) }
        )
        DropdownMenuItem(
            text = { Text(if (contact.isPinned) "Unpin" else "Pin") },
            onClick = remember(onPin) {
                {
                    chatMenu.value = false
                    onPin()
                }
            },
            leadingIcon = { Icon(Icons.Default.Star, contentDescription = null) }
        )
        DropdownMenuItem(
            text = { Text("Clear chat") },
            // Clearing is only asked for here; the confirmation dialog does the work.
            onClick = remember {
                {
                    chatMenu.value = false
                    confirmClear.value = true
                }
            }
        )
    }
}
