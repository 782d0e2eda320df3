/*
 * Asks the repository to load older items for an id; errors reach the caller.
 */
package com.meldato.app.ui

import com.meldato.app.data.MessengerRepository

suspend fun loadOlderAction(repository: MessengerRepository, id: String) {
    repository.loadOlder(id)
}
