package com.meldato.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.MsnApp
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.AppUpdate
import com.meldato.app.model.ChatMessage
import com.meldato.app.model.Contact
import com.meldato.app.model.FriendRequest
import com.meldato.app.model.LeisureEvent
import com.meldato.app.model.LeisureRoom
import com.meldato.app.model.Profile
import com.meldato.app.ui.screens.MainHome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds State handles rather than plain values, so each composition reads the current data. Only
 * showAddState, showUpdateState and ocioFullscreenState are written here, by the add-contact,
 * update-details and fullscreen callbacks. Suspending repository work is launched in scope with
 * snackbarHostState for feedback, so it keeps running after a callback returns.
 */
class MainHomeDestination(
    private val scope: CoroutineScope,
    private val repository: MessengerRepository,
    private val navController: NavHostController,
    private val app: MsnApp,
    private val snackbarHostState: SnackbarHostState,
    private val meState: State<Profile?>,
    private val contactsState: State<List<Contact>>,
    private val allMessagesState: State<List<ChatMessage>>,
    private val leisureState: State<LeisureEvent?>,
    private val lobbyState: State<List<ChatMessage>>,
    private val incomingState: State<List<FriendRequest>>,
    private val outgoingState: State<List<FriendRequest>>,
    private val blockedState: State<List<Contact>>,
    private val appUpdateState: State<AppUpdate?>,
    private val ocioRoomsState: State<List<LeisureRoom>>,
    private val activeRoomState: State<LeisureRoom?>,
    private val ocioPublicState: State<Boolean>,
    private val ocioFocusTickState: MutableLongState,
    private val lobbyLoadingState: State<Boolean>,
    private val showAddState: MutableState<Boolean>,
    private val showUpdateState: MutableState<Boolean>,
    private val ocioFullscreenState: MutableState<Boolean>,
) {
    /**
     * The AnimatedContentScope receiver and NavBackStackEntry parameter match the content lambda
     * of a Navigation Compose composable(route) destination. This lets the class be passed in as
     * that lambda.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The launcher must be registered unconditionally during composition. The picker hands
        // back null when the user cancels, and then nothing is uploaded. Any upload failure is
        // reported through snackbarHostState.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) scope.launch { uploadAvatar(repository, uri, snackbarHostState) }
        }
        // Each .value read here subscribes this composable to that state, so any change recomposes
        // MainHome with fresh data. app.ocio.dismiss() runs before signing out, opening the hub,
        // leaving a room or closing one. That closes the current leisure view first.
        // onOpenPlaylist and onStartLeisureRadio are called on every recomposition to build their
        // callbacks. onOpenChat marks the chat read before navigating to "chat/$user".
        MainHome(
            me = meState.value,
            contacts = contactsState.value,
            messages = allMessagesState.value,
            leisureEvent = leisureState.value,
            onOpenChat = { user ->
                repository.markRead(user)
                navController.navigate("chat/$user")
            },
            onDeleteChat = { user -> repository.hideChat(user) },
            onSetChatMuted = { user, muted -> repository.setChatMuted(user, muted) },
            onSetChatPinned = { user, pinned -> repository.setChatPinned(user, pinned) },
            notify = repository.notify,
            onSetPresence = { repository.setPresence(it) },
            onPersonalMessageSaved = { repository.setPersonalMessage(it) },
            onDisplayNameSaved = { repository.setDisplayName(it) },
            onBioSaved = { repository.setBio(it) },
            onSaveSettings = { n, s, b -> repository.saveProfile(n, s, b) },
            onPickAvatar = { launcher.launch("image/*") },
            onAddContact = { showAddState.value = true },
            onSignOut = {
                app.ocio.dismiss()
                repository.signOut()
            },
            lobbyMessages = lobbyState.value,
            onSendLobby = { text -> scope.launch { sendLobbyMessage(repository, text) } },
            onLobbyWatching = { repository.setLobbyWatching(it) },
            incomingRequests = incomingState.value,
            outgoingRequests = outgoingState.value,
            blocked = blockedState.value,
            onAcceptRequest = { name -> scope.launch { acceptRequest(repository, name, snackbarHostState) } },
            onRejectRequest = { name -> scope.launch { rejectRequest(repository, name, snackbarHostState) } },
            onUnblock = { name -> scope.launch { unblockUser(repository, name, snackbarHostState) } },
            appUpdate = appUpdateState.value,
            onShowUpdateDetails = { showUpdateState.value = true },
            onViewProfile = { user -> navController.navigate("friend/$user") },
            onCheckUpdates = {
                repository.checkAppUpdate()
            },
            leisureRooms = ocioRoomsState.value,
            activeLeisureRoom = activeRoomState.value,
            ocioPublic = ocioPublicState.value,
            onOpenOcioHub = {
                app.ocio.dismiss()
                repository.openOcioHub()
            },
            onOpenPublicOcio = { repository.openPublicOcio() },
            onOpenLeisureRoom = { repository.openOcioRoom(it) },
            onOpenPlaylist = onOpenPlaylist(repository, scope, snackbarHostState),
            onStartLeisureRadio = onStartLeisureRadio(repository),
            onBrowseStations = { title, url -> scope.launch { refreshRadioBrowser(repository, title, url, snackbarHostState) } },
            onReportMessage = { msg -> scope.launch { reportMessage(repository, msg, snackbarHostState) } },
            onLeaveRoom = {
                app.ocio.dismiss()
                repository.leaveOcioRoom()
            },
            onCloseRoom = {
                app.ocio.dismiss()
                repository.closeOcioRoom()
            },
            onCreatePublicRoom = { title, url, enabled -> scope.launch { createAndPlayOcio(repository, title, url, enabled, snackbarHostState) } },
            onJoinRoom = { password -> scope.launch { joinOcioRoom(repository, password, snackbarHostState) } },
            onSendKick = { user, minutes -> scope.launch { kickUser(repository, user, minutes, snackbarHostState) } },
            onBanUser = { user -> scope.launch { banUser(repository, user, snackbarHostState) } },
            onHelpChat = { user -> scope.launch { openSupportChat(repository, user, snackbarHostState) } },
            lobbyLoading = lobbyLoadingState.value,
            ocioFocusTick = ocioFocusTickState.longValue,
            onOcioFullscreen = { ocioFullscreenState.value = it },
        )
    }
}
