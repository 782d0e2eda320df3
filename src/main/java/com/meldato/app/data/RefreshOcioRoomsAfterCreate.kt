/*
 * Refreshes leisure rooms after creating one, ignoring any refresh failure.
 */
package com.meldato.app.data

internal suspend fun MessengerRepository.refreshOcioRoomsAfterCreate() {
    runCatching { refreshOcioRooms() }
}
