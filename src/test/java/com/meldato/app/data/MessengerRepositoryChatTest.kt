/*
 * Chat tests of MessengerRepository on RepoHarness. A signed-in repository for "ana" talks through
 * the stub server to a plain ShhhClient acting as "beto". Results are checked in the repository's
 * flows (messages, contacts, peerReads, uploads, events) and in what the peer reads back from the
 * server. Most tests call live first so that realtime is joined before the peer writes, and then
 * poll with until, because realtime updates arrive on other threads. historyPagesBackwards skips
 * live and signs Ana in only after the messages exist, so paged fetches are the only source of her
 * history.
 */
package com.meldato.app.data

import android.net.Uri
import android.os.Environment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldato.app.model.MessageKind
import com.meldato.app.model.Presence
import com.meldato.app.model.Reaction
import com.meldato.app.model.UiEvent
import java.io.File
import java.util.Collections
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MessengerRepositoryChatTest : RepoHarness() {
    /**
     * Message bodies in the repository's current order.
     */
    private fun MessengerRepository.bodies() = messages.value.map { it.body }

    @Test
    fun messagesBothWaysWithReplyAndReadReceipts() {
        val ana = signedIn()
        val beto = peer()
        live(ana, beto)
        val got = events(ana)
        runBlocking { beto.sendMessage("ana", "Text", "hola") }
        // Waits on the event list rather than on messages, so the UiEvent is known to have been
        // emitted before it is asserted.
        until("beto's message") { got.isNotEmpty() }
        val hola = ana.messages.value.single()
        // An incoming message is filed under the sender's id and is not marked as Ana's own.
        assertEquals("beto" to false, hola.chatId to hola.fromMe)
        assertEquals("hola" to 1, ana.contact("beto")!!.let { it.lastMessage to it.unread })
        // Exactly one Info event is expected, carrying the chat id and the id of the new message.
        assertEquals(listOf(UiEvent(UiEvent.Type.Info, "beto", hola.id)), got.toList())

        // The third argument is the message being answered. The reply keeps its id, copies its
        // body, and takes the sender's display name, which peer() capitalises to "Beto".
        runBlocking { ana.sendText("beto", "qué tal", hola) }
        val reply = ana.messages.value.single { it.fromMe }
        assertEquals(listOf(hola.id, "hola", "Beto"), listOf(reply.replyToId, reply.replyBody, reply.replyName))
        // The peer's chat page lists the newest message last.
        assertEquals("qué tal", runBlocking { beto.chatPage("ana") }.last().str("body"))

        ana.openChat("beto")
        assertEquals(0, ana.contact("beto")!!.unread)
        // reportRead is not a suspend call, so its effect on the server is polled for below.
        ana.reportRead("beto")
        // Message ids are numeric strings, so they are compared with the server's last_id after
        // toLong().
        until("ana's receipt") { runBlocking { beto.chatReads() }.any { it.long("last_id") == hola.id.toLong() } }
        runBlocking { beto.markRead("ana", reply.id.toLong()) }
        // peerReads is keyed by the peer's id and reflects Beto's markRead once realtime delivers
        // it.
        until("beto's receipt") { ana.peerReads.value["beto"]?.lastId == reply.id.toLong() }

        // With the chat open a new message does not count as unread.
        runBlocking { beto.sendMessage("ana", "Text", "otro") }
        until("the second message") { "otro" in ana.bodies() }
        assertEquals(0, ana.contact("beto")!!.unread)
    }

    @Test
    fun reactionsDeletesAndNudges() {
        val ana = signedIn()
        val beto = peer()
        live(ana, beto)
        val got = events(ana)
        runBlocking { ana.sendText("beto", "mirá", null) }
        val mine = ana.messages.value.single()
        // Ana reacts by the string id, while Beto's client takes the same id as a Long.
        runBlocking { ana.react(mine.id, "kekw"); beto.react(mine.id.toLong(), "catjam") }
        until("both reactions") { ana.messages.value.single().reactions.toSet() == setOf(Reaction("kekw", "ana"), Reaction("catjam", "beto")) }
        // Sending the same reaction a second time is expected to remove it and leave only Ana's
        // reaction.
        runBlocking { beto.react(mine.id.toLong(), "catjam") }
        until("beto's reaction removed") { ana.messages.value.single().reactions == listOf(Reaction("kekw", "ana")) }

        runBlocking { ana.deleteMessage(mine, all = true) }
        assertTrue(ana.messages.value.single().deleted)
        // The server row marks the message deleted, and the check compares its JSON text with
        // "true".
        assertEquals("true", runBlocking { beto.chatPage("ana") }.single()["deleted"].toString())
        val chau = runBlocking { beto.sendMessage("ana", "Text", "chau") }.long("id").toString()
        until("beto's message") { chau in ana.messages.value.map { it.id } }
        runBlocking { beto.deleteMessage(chau.toLong()) }
        until("deleted for everyone") { ana.messages.value.single { it.id == chau }.deleted }

        // Deleted for me only: it stays away after the page is fetched again.
        runBlocking { ana.deleteMessage(ana.messages.value.single { it.id == chau }, all = false) }
        // A nudge is a message of kind "Nudge" with an empty body, and it must raise a Nudge event
        // for Beto's chat with that message id.
        val nudge = runBlocking { beto.sendMessage("ana", "Nudge", "") }.long("id").toString()
        until("the nudge") { UiEvent(UiEvent.Type.Nudge, "beto", nudge) in got }
        // Opening the chat within 30 s replays the latest nudge.
        runBlocking { ana.ensureChatReady("beto") }
        // Two Nudge events are expected: the realtime one, and the one replayed by
        // ensureChatReady.
        assertEquals(2, got.count { it.type == UiEvent.Type.Nudge })
        // The message deleted only for Ana stays out even after ensureChatReady fetches the page
        // again.
        assertFalse(chau in ana.messages.value.map { it.id })
    }

    @Test
    fun filesUploadAndDownload() {
        val ana = signedIn()
        val beto = peer()
        // The collector runs on another thread, so the list is synchronized. It records the label
        // of every upload in each emitted list.
        val uploading = Collections.synchronizedList(mutableListOf<String>())
        scope.launch { ana.uploads.collect { list -> list.forEach { uploading += it.label } } }
        val note = File(context.cacheDir, "nota.txt").apply { writeText("hola archivo") }
        runBlocking { ana.sendFile("beto", Uri.fromFile(note), null) }
        val sent = ana.messages.value.single()
        // The file name and size come from the file itself: "hola archivo" is 12 bytes.
        assertEquals(listOf(MessageKind.File, "nota.txt", 12L), listOf(sent.kind, sent.fileName, sent.fileSize))
        // The upload must have shown up as "nota.txt", and the list must be empty once sendFile
        // returns.
        assertEquals(listOf("nota.txt"), uploading.toList())
        assertTrue(ana.uploads.value.isEmpty())
        assertEquals("hola archivo", String(runBlocking { beto.download(sent.fileUrl!!) }))

        val voice = File(context.cacheDir, "voz.m4a").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        // The duration in milliseconds is passed in, and the size of 300 bytes comes from the
        // file.
        runBlocking { ana.sendAudio("beto", voice, 2_500, null) }
        val audio = ana.messages.value.last()
        assertEquals(listOf(MessageKind.Audio, 2_500L, 300L), listOf(audio.kind, audio.durationMs, audio.fileSize))

        val photo = byteArrayOf(1, 2, 3, 4)
        runBlocking {
            val url = beto.upload(photo, "foto.png", "image/png")
            // Beto sends only through the API and no live socket is joined, so the image reaches
            // Ana through the fetch in ensureChatReady.
            beto.sendMessage("ana", "Image", "", fileUrl = url, fileName = "foto.png", fileMime = "image/png", fileSize = 4)
            ana.ensureChatReady("beto")
        }
        val image = ana.messages.value.single { it.kind == MessageKind.Image }
        // localMediaUrl yields a local file path whose bytes must equal the uploaded ones.
        assertArrayEquals(photo, File(runBlocking { ana.localMediaUrl(image) }).readBytes())
        assertEquals("Guardado en foto.png", runBlocking { ana.saveFile(image) })
        // saveFile writes into the app's external Downloads folder under the original file name.
        assertArrayEquals(photo, File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "foto.png").readBytes())
    }

    @Test
    fun historyPagesBackwards() {
        // Ana's account is created through a peer client, so her password is "secreto2", not
        // "secreto1".
        peer("ana")
        val beto = peer()
        runBlocking { repeat(35) { beto.sendMessage("ana", "Text", "m$it") } }
        // Signed in afterwards, so the history comes only from pages, not from realtime.
        val ana = repo().also { runBlocking { it.signInServer("ana", "secreto2", "ana", Presence.Online) } }
        // The id is passed with a leading "@", and it must still resolve to Beto's chat.
        runBlocking { ana.ensureChatReady("@beto") }
        // The first page holds the newest 30 of the 35 messages, from m5 to m34.
        assertEquals((5 until 35).map { "m$it" }, ana.bodies())
        assertEquals("Beto", ana.contact("beto")!!.displayName)
        // Passing the id of the oldest loaded message returns only the five older ones. loadOlder
        // then merges them into messages.
        val older = runBlocking { ana.loadOlderMessages(ana.messages.value.first().id.toLong()) }
        assertEquals((0 until 5).map { "m$it" }, older.map { it.body })
        runBlocking { ana.loadOlder("beto") }
        assertEquals((0 until 35).map { "m$it" }, ana.bodies())
    }

    @Test
    fun muteHideAndClearChats() {
        val ana = signedIn()
        val beto = peer()
        friendWrote(ana, beto, "beto", "uno")
        ana.setChatMuted("beto", true)
        // Muted as "beto" but queried as "Beto" here, and both are expected to report the chat as
        // muted.
        assertTrue(ana.isChatMuted("Beto"))

        ana.hideChat("beto")
        assertTrue(ana.messages.value.isEmpty())
        // Hiding keeps the contact but blanks its preview, leaving an empty last message and
        // timestamp 0.
        assertEquals("" to 0L, ana.contact("beto")!!.let { it.lastMessage to it.lastTimestamp })
        // Hidden, not cleared: opening the chat brings the history back.
        runBlocking { ana.ensureChatReady("beto") }
        assertEquals(listOf("uno"), ana.bodies())

        ana.clearChat("beto")
        // Gives the clock time to move past the moment of the clear, so "dos" counts as newer than
        // that point.
        Thread.sleep(5)
        runBlocking { beto.sendMessage("ana", "Text", "dos"); ana.loadOlder("beto") }
        assertEquals(listOf("dos"), ana.bodies())
        // A second repository on the same context reads the saved state, and both the cleared
        // history and the mute must survive.
        val again = repo()
        assertEquals(listOf("dos"), again.bodies())
        assertTrue(again.isChatMuted("beto"))
    }
}
