package com.meldato.app.ui

import androidx.navigation.NavHostController

import com.meldato.app.data.MessengerRepository

import kotlinx.coroutines.delay

suspend fun ensureChatReadyAction(repository: MessengerRepository, id: String, nav: NavHostController) {
    // Failures are ignored; the contact check below decides whether to leave the chat.
    try { repository.ensureChatReady(id) } catch (_: Throwable) { }
    // Suspends the caller 1.2 seconds before the contact lookup, whether or not ensureChatReady
    // threw.
    delay(1_200)
    if (repository.contact(id) == null) nav.popBackStack()
}
