/*
 * Sets the avatar from a Uri through the repository; no snackbar is shown on success, and any
 * Exception goes to showError.
 */
package com.meldato.app.ui

import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.meldato.app.data.MessengerRepository

suspend fun setAvatarAction(repository: MessengerRepository, uri: Uri, snack: SnackbarHostState) {
    try { repository.setAvatar(uri) } catch (error: Exception) { snack.showError(error) }
}
