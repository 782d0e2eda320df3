package com.meldato.app.data

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MurmurRealtimeTest {
    private val key = "murmur-local-key"

    /** Job 75: the joined socket gets the rows of the user's own chats and none of other users' chats. */
    @Test
    fun joinedSocketReceivesOnlyRowsTheUserMaySee() = runBlocking {
        val stub = StubServer.start(0)
        try {
            val (ana, beto, carla, _) = listOf("ana", "beto", "carla", "dani").map { name ->
                ShhhClient(stub.url, key).also { it.signUp(name, "secreto", name.uppercase()) }
            }
            val seen = mutableListOf<Triple<String, String, String?>>()
            val job = launch(Dispatchers.IO) {
                MurmurRealtime(stub.url, key).run(ana.accessToken!!) { table, type, row ->
                    synchronized(seen) { seen += Triple(table, type, row.str("body")) }
                }
            }
            // The join has no callback: both chats write until Ana's row arrives. Carla's row always
            // goes first on the same socket, so it would arrive first if the server sent it to Ana.
            withTimeout(10_000) {
                while (synchronized(seen) { seen.isEmpty() }) {
                    carla.sendMessage("dani", "Text", "solo para Dani")
                    beto.sendMessage("ana", "Text", "hola Ana")
                    delay(200)
                }
            }
            job.cancel()
            val rows = synchronized(seen) { seen.toList() }
            assertEquals(Triple("messages", "INSERT", "hola Ana"), rows.first())
            assertTrue(rows.none { it.third == "solo para Dani" })
        } finally {
            stub.shutdown()
        }
    }

    /** A caller that stops the run while it waits on the socket closes that socket. */
    @Test
    fun cancellingTheRunClosesTheSocket() = runBlocking {
        val (opened, closed) = CountDownLatch(1) to CountDownLatch(1)
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed.countDown()
        }))
        try {
            val job = launch(Dispatchers.IO) { MurmurRealtime(server.url("/").toString(), key).run("token") { _, _, _ -> } }
            assertTrue(opened.await(10, TimeUnit.SECONDS))
            job.cancelAndJoin()
            assertTrue(closed.await(10, TimeUnit.SECONDS))
        } finally {
            server.shutdown()
        }
    }
}
