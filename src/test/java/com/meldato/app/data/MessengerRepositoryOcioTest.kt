/*
 * Tests the leisure ("ocio") side of MessengerRepository. It covers the public lobby chat with
 * mutes, taking over the public room with the "murmur-admin" key, and private rooms joined by a
 * six-character code. It also covers downloading an app update and checking it against its
 * published checksum. Each chat test first joins realtime with live, changes state through the
 * peer client, and polls the repository's StateFlows with until.
 */
package com.meldato.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MessengerRepositoryOcioTest : RepoHarness() {
    @Test
    fun lobbyMessagesBansAndLift() {
        val ana = signedIn()
        val beto = peer()
        live(ana, beto)
        // The lobby is opened and watched before waiting, and the wait lasts until pings have
        // arrived and lobbyLoading has gone false.
        ana.openPublicOcio()
        ana.setLobbyWatching(true)
        until("the lobby snapshot") { ana.lobby.value.any { it.body.startsWith("ping") } && !ana.lobbyLoading.value }
        runBlocking { ana.sendLobby("hola lobby") }
        until("my lobby message") { ana.lobby.value.any { it.fromMe && it.body == "hola lobby" } }

        // Beto hosts the public room and mutes Ana for good, then lifts it.
        runBlocking { beto.claimPublic("murmur-admin"); beto.ban("ana", 0) }
        // A ban of 0 shows up on Ana's side as a permanent mute, mutedUntil == Long.MAX_VALUE.
        until("ana muted") { ana.leisure.value.mutedUntil == Long.MAX_VALUE }
        // While muted, sending to the lobby is rejected with a ShhhException.
        val e = assertThrows(ShhhException::class.java) { runBlocking { ana.sendLobby("¿hola?") } }
        assertEquals("Estás silenciado", e.message)
        runBlocking { beto.unban("ana") }
        // When the ban is lifted, mutedUntil goes back to 0.
        until("ana unmuted") { ana.leisure.value.mutedUntil == 0L }

        // Ana takes the room over: she mutes Beto for a while, lifts it and deletes his message.
        runBlocking { ana.claimPublicOcio("murmur-admin") }
        // Claiming with the right key makes Ana the admin right away.
        assertTrue(ana.leisure.value.admin)
        runBlocking { ana.banLobbyUser("beto", 10) }
        // A ban of 10 must appear as Beto's single entry, with an end time later than now.
        until("beto muted") { ana.leisure.value.bans.singleOrNull()?.let { it.user == "beto" && it.until > System.currentTimeMillis() } == true }
        runBlocking { ana.unbanLobbyUser("beto") }
        until("beto unmuted") { ana.leisure.value.bans.isEmpty() }
        // The first message not from Ana is one of Beto's pings.
        val ping = ana.lobby.value.first { !it.fromMe }
        runBlocking { ana.deleteOcioMessage(ping.id) }
        // Server rows carry numeric ids, while the lobby list holds them as strings, so they are
        // compared as text.
        assertFalse(runBlocking { beto.lobbyMessages() }.any { it.long("id").toString() == ping.id })
    }

    @Test
    fun publicRoomClaimAndUpdate() {
        val ana = signedIn()
        val beto = peer()
        live(ana, beto)
        // A wrong key is rejected with the server's message text.
        val e = assertThrows(ShhhException::class.java) { runBlocking { ana.claimPublicOcio("otra") } }
        assertEquals("Clave incorrecta", e.message)
        runBlocking { ana.claimPublicOcio("murmur-admin") }
        runBlocking { ana.updatePublicOcio("Cine", "https://video.test/cine.m3u8", true) }
        // The update is reflected in leisure at once, and it is also readable by the peer from the
        // server.
        assertEquals(listOf(true, "Cine", "https://video.test/cine.m3u8"), ana.leisure.value.let { listOf(it.enabled, it.title, it.url) })
        assertEquals("Cine", runBlocking { beto.ocioPublic() }.str("title"))
        runBlocking { beto.claimPublic("murmur-admin") }
        // When Beto claims the room, Ana's admin flag drops through realtime.
        until("the host change") { !ana.leisure.value.admin }
    }

    @Test
    fun roomsCreateJoinLeaveAndClose() {
        val ana = signedIn()
        val beto = peer()
        live(ana, beto)
        val room = runBlocking { ana.createOcioRoom("Pelis", "https://video.test/a.m3u8") }
        // The new room is Ana's own and has a six-character code.
        assertTrue(room.mine && room.code.length == 6)
        runBlocking { beto.joinRoom(room.code) }
        // The room's member count rises to 2 once Beto's join reaches Ana.
        until("beto in the room") { ana.ocioRooms.value.single().members == 2 }
        ana.openOcioRoom(room.code)
        ana.setLobbyWatching(true)
        runBlocking { beto.sendLobby("en la sala", room.code) }
        // With a room open, the lobby list must hold exactly the room's chat, so the public pings
        // are gone.
        until("the room chat") { ana.lobby.value.map { it.body } == listOf("en la sala") }
        runBlocking { ana.updateOcioRoom("Pelis 2", "https://video.test/b.m3u8") }
        assertEquals("Pelis 2", ana.activeRoom.value!!.title)

        val other = runBlocking { beto.createRoom("Música", "https://video.test/m.m3u8") }.str("code")!!
        // The code is passed in lowercase, and the join must still succeed.
        runBlocking { ana.joinOcioRoom(other.lowercase()) }
        assertEquals(setOf(room.code, other), ana.ocioRooms.value.map { it.code }.toSet())
        ana.openOcioRoom(other)
        ana.leaveOcioRoom()
        assertNull(ana.activeRoom.value)
        // Waits until Ana's name no longer appears in the JSON text of Beto's room row.
        until("ana out of beto's room") { runBlocking { beto.ocioList() }.single { it.str("code") == other }.toString().let { "\"ana\"" !in it } }
        assertEquals(listOf(room.code), ana.ocioRooms.value.map { it.code })

        ana.openOcioRoom(room.code)
        ana.closeOcioRoom()
        // Closing the room removes it on the server and from Ana's list, after which joining it
        // must fail.
        until("the room closed") { runBlocking { beto.ocioList() }.none { it.str("code") == room.code } && ana.ocioRooms.value.isEmpty() }
        val e = assertThrows(ShhhException::class.java) { runBlocking { ana.joinOcioRoom(room.code) } }
        assertEquals("No existe esa sala", e.message)
    }

    @Test
    fun updateCheckDownloadAndVerification() {
        val ana = signedIn()
        // A payload over a megabyte, published as release 70.
        val apk = ByteArray(1_200_000) { (it % 251).toByte() }
        stub.publishRelease(70, "1.0.20", apk, notes = "Arreglos")
        ana.checkAppUpdate()
        until("the update") { ana.appUpdate.value != null }
        val file = runBlocking { ana.downloadUpdate() }
        // The download is stored in the "updates" folder under the cache directory.
        assertEquals(File(context.cacheDir, "updates"), file.parentFile)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(1f, ana.updateProgress.value)
        // An intact file passes verification and is returned as is.
        assertEquals(file, ana.verifiedUpdateApkOrNull())
        file.appendBytes(byteArrayOf(0))
        // Once a byte is appended, verification fails, returns null and deletes the file.
        assertNull(ana.verifiedUpdateApkOrNull())
        assertFalse(file.exists())

        // The release is published with a sha256 string that is not the payload's digest, so the
        // download must be refused.
        stub.publishRelease(71, "1.0.21", apk, sha256 = "0".repeat(64))
        ana.checkAppUpdate()
        until("the second update") { ana.appUpdate.value?.versionCode == 71 }
        val e = assertThrows(IOException::class.java) { runBlocking { ana.downloadUpdate() } }
        assertEquals("El instalador no coincide con la versión publicada.", e.message)
        // After the refused download, no file is left to verify.
        assertNull(ana.verifiedUpdateApkOrNull())
    }
}
