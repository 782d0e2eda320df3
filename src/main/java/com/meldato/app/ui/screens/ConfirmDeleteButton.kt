/*
 * Shows a Cancel button that reports cancellation by passing null to onConfirmDelete, whose
 * argument is otherwise a message paired with a flag.
 */
package com.meldato.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.meldato.app.model.ChatMessage

import kotlin.Pair

@Composable
internal fun ConfirmDeleteButton(onConfirmDelete: (Pair<ChatMessage, Boolean>?) -> Unit) {
    TextButton(onClick = { onConfirmDelete(null) }) { Text("Cancel") }
}
