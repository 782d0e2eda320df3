/*
 * Draws the chat screen for one navigation entry, found by its "id" argument. Until a contact with
 * that id exists locally, it shows a spinner and asks the repository to fetch it, popping the back
 * stack if that fails. Once the contact is present, it narrows the app-wide state holders
 * (messages, uploads, typing, blocked, peer reads) to this chat. It also builds callbacks that run
 * repository work on the shared coroutine scope, then passes everything to ChatScreen. Reading
 * each State's value inside invoke makes this composition recompose when any of them changes.
 */
package com.meldato.app.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.ChatRead
import com.meldato.app.model.Contact
import com.meldato.app.model.OutgoingUpload
import com.meldato.app.model.Profile
import com.meldato.app.ui.screens.ChatScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Holds the long-lived dependencies, so a navigation destination only has to supply the animation
 * scope and back stack entry; the invoke operator lets an instance be called like a composable
 * function.
 */
internal class ChatRouteContent(
    private val repository: MessengerRepository,
    private val controller: NavHostController,
    private val scope: CoroutineScope,
    private val contacts: State<List<Contact>>,
    private val allMessages: State<List<ChatMessage>>,
    private val typing: State<Set<String>>,
    private val me: State<Profile>,
    private val nudgeToken: MutableLongState,
    private val nudgeChatId: MutableState<String?>,
    private val snack: SnackbarHostState,
    private val uploads: State<List<OutgoingUpload>>,
    private val blocked: State<List<Contact>>,
    private val peerReads: State<Map<String, ChatRead>>,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ): Unit {
        val id = entry.arguments?.getString("id").orEmpty()
        // Ids are compared ignoring case, so "Ab1" matches "ab1"; if several contacts match, the
        // first in list order is used.
        val contact = contacts.value.firstOrNull { it.id.equals(id, true) }
        if (contact == null) {
            // No local contact for this id yet: fetch it, go back if there is none.
            LaunchedEffect(id) {
                if (!repository.ensureContact(id)) controller.popBackStack()
            }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Recomputed on every recomposition by scanning the full message list; the same
            // case-insensitive match as the contact lookup keeps the two consistent.
            val messages = allMessages.value.filter { it.chatId.equals(id, true) }
            val peerTyping = typing.value.contains(id)
            val myName = me.value.displayName
            val nudge = nudgeToken.longValue
            val nudgeFor = nudgeChatId.value
            val recentEmoji = repository.recentEmojiSlugs()
            val pendingUploads = uploads.value.filter { it.chatId.equals(id, true) }

            // Each callback is remembered under its keys, so ChatScreen gets the same instance
            // across recompositions until a key changes. The trailing Unit makes the lambda return
            // Unit instead of the Boolean from popBackStack or the Job from launch.
            val chatBack = remember(controller) { { controller.popBackStack(); Unit } }
            // id is a key because the lambda captures it; without it, opening another chat in the
            // same composition would keep sending to the previous chat.
            val chatSend = remember(scope, repository, id) {
                { text: String, reply: ChatMessage? -> scope.launch { sendTextReply(repository, id, text, reply) }; Unit }
            }
            val chatNudge = remember(scope, repository, id) {
                { scope.launch { sendNudge(repository, id) }; Unit }
            }
            val chatImage = remember(scope, repository, id) {
                { uri: Uri, reply: ChatMessage? -> scope.launch { sendFileReply(repository, id, uri, reply) }; Unit }
            }
            val chatVoice = remember(scope, repository, id) {
                { file: File, ms: Long, reply: ChatMessage? ->
                    scope.launch { sendAudioReply(repository, id, file, ms, reply) }
                    Unit
                }
            }
            // Resend, react, delete and save act on the message passed in, so unlike send they do
            // not capture or key on id.
            val chatResend = remember(scope, repository) {
                { failed: ChatMessage -> scope.launch { resendMessage(snack, repository, failed) }; Unit }
            }
            val chatReact = remember(scope, repository) {
                { msg: ChatMessage, slug: String -> scope.launch { reactAction(repository, msg, slug) }; Unit }
            }
            val chatDelete = remember(scope, repository) {
                { msg: ChatMessage, forEveryone: Boolean ->
                    scope.launch { deleteMessageAction(repository, msg, forEveryone) }
                    Unit
                }
            }
            val chatSaveFile = remember(scope, repository) {
                { msg: ChatMessage -> scope.launch { saveFileToSnackbar(snack, repository, msg) }; Unit }
            }
            val chatRememberEmoji = remember(repository) { { slug: String -> repository.rememberEmoji(slug) } }
            val chatProfile = remember(controller, id) { { controller.navigate("friend/$id"); Unit } }
            // contact is a key because the lambda reads contact.muted when it is created. For
            // example, with muted false the lambda sets true; once the updated contact arrives, a
            // new lambda is built that sets false. Without the key, a stale flag would keep
            // writing the same value. Pinning below works the same way.
            val chatToggleMute = remember(repository, id, contact) {
                { repository.setChatMuted(id, !contact.muted); Unit }
            }
            val chatTogglePin = remember(repository, id, contact) {
                { repository.setChatPinned(id, !contact.pinned); Unit }
            }
            val chatClear = remember(repository, id) { { repository.clearChat(id); Unit } }
            val chatOpen = remember(repository, id) { { repository.openChat(id); Unit } }
            val chatClose = remember(repository, id) { { repository.closeChat(id); Unit } }
            val chatDeleteChat = remember(scope, repository, id) {
                { scope.launch { deleteChatThread(repository, id) }; Unit }
            }
            val chatBlocked = blocked.value.any { it.id.equals(id, true) }
            // The peer-reads map is scanned by entry instead of looked up by key, so a key that
            // differs only in case from id still matches.
            val chatRead = peerReads.value.entries.firstOrNull { it.key.equals(id, true) }?.value
            // With no read record for this chat, both the last read id and the read time fall back
            // to 0.
            val chatPeerLastRead = chatRead?.lastId ?: 0L
            val chatPeerReadAt = chatRead?.at ?: 0L
            val chatReportRead = remember(repository, id) {
                { lastId: Long -> repository.reportRead(id, lastId); Unit }
            }
            // The explicit type argument makes the lambda literal a suspend function, so
            // ChatScreen can call loadOlderMessages from its own coroutine and receive the older
            // messages directly.
            val chatLoadHistory = remember<suspend (Long) -> List<ChatMessage>>(repository) {
                { beforeId -> repository.loadOlderMessages(beforeId) }
            }

            // The contact is not null here; the spinner branch handles the missing case.
            ChatScreen(
                contact = contact,
                messages = messages,
                peerTyping = peerTyping,
                myName = myName,
                nudgeToken = nudge,
                nudgeChatId = nudgeFor,
                recentEmoji = recentEmoji,
                onBack = chatBack,
                onSend = chatSend,
                onNudge = chatNudge,
                onImage = chatImage,
                onVoice = chatVoice,
                onResend = chatResend,
                onReact = chatReact,
                onDelete = chatDelete,
                onRememberEmoji = chatRememberEmoji,
                onSaveFile = chatSaveFile,
                onProfile = chatProfile,
                onToggleMute = chatToggleMute,
                onTogglePin = chatTogglePin,
                onClearChat = chatClear,
                onOpenChat = chatOpen,
                onCloseChat = chatClose,
                onDeleteChat = chatDeleteChat,
                uploads = pendingUploads,
                blocked = chatBlocked,
                peerLastRead = chatPeerLastRead,
                peerReadAt = chatPeerReadAt,
                onReportRead = chatReportRead,
                onLoadHistory = chatLoadHistory,
            )
        }
    }
}
