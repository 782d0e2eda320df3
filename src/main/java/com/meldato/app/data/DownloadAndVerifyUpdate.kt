/*
 * Downloads the update file while publishing progress, then verifies it against the update.
 */
package com.meldato.app.data

import com.meldato.app.model.AppUpdate
import java.io.File

internal fun MessengerRepository.downloadAndVerifyUpdate(
    update: AppUpdate,
    dest: File,
) {
    server.downloadToFile(update.url, dest, update.size) { p -> _updateProgress.value = p }
    // Progress stays just below full while verification runs.
    _updateProgress.value = 0.99f
    verifyUpdateApk(dest, update)
}
