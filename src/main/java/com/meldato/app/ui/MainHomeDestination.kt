/*
 * Renders the main home screen for a navigation destination by reading many externally owned state
 * holders and passing their current values into MainHome. The constructor receives the coroutine
 * scope, repository, nav controller, app object and snackbar host that the screen's callbacks
 * need. invoke then wires each callback to one of four things: a direct repository call, a route
 * change, a coroutine-launched action that is handed the snackbar host, or a write to one of three
 * MutableState flags. Those flag writes are how the screen signals its owner to show adding a
 * contact, the update view or fullscreen leisure.
 */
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
 * Holds the state objects themselves rather than their values, so each composition of invoke reads
 * whatever is current. Only showAddState, showUpdateState and ocioFullscreenState are written
 * here, each by a single callback. ocioFocusTickState is mutable but is only read, through
 * longValue, which avoids boxing the Long.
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
     * of Navigation Compose's composable(), so this can be called from there. When meState holds
     * null, the elvis return leaves before MainHome is emitted, so nothing is shown until a
     * profile exists. A null leisure value instead falls back to a default LeisureEvent. Callbacks
     * that run suspend work take one of two forms. Some pass a helper's returned block to
     * scope.launch(block = ...). Others build an action object and invoke it with the launched
     * coroutine's scope as this. The create and join room actions are called directly without
     * launching.
     */
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) scope.launch { setAvatarAction(repository, uri, snackbarHostState) }
        }
        // Each .value read here subscribes this composable to that state, so any change recomposes
        // MainHome with fresh data. app.ocio.dismiss() runs before signing out, opening the hub,
        // leaving a room or closing one. That closes the current leisure view first.
        // onOpenChat marks the chat read before navigating to "chat/$user".
        MainHome(
            me = meState.value ?: return,
            contacts = contactsState.value,
            chatMessages = allMessagesState.value,
            leisure = leisureState.value ?: LeisureEvent(),
            onOpenChat = { user ->
                repository.markRead(user)
                navController.navigate("chat/$user")
            },
            onHideChat = { user -> repository.hideChat(user) },
            onMuteChat = { user, muted -> repository.setChatMuted(user, muted) },
            onPinChat = { user, pinned -> repository.setChatPinned(user, pinned) },
            notify = repository.notify,
            onPresence = { repository.setPresence(it) },
            onPersonalMessage = { repository.setPersonalMessage(it) },
            onDisplayName = { repository.setDisplayName(it) },
            onBio = { repository.setBio(it) },
            onSaveProfile = { n, s, b -> repository.saveProfile(n, s, b) },
            onPickAvatar = { launcher.launch("image/*") },
            onAddContact = { showAddState.value = true },
            onSignOut = {
                app.ocio.dismiss()
                repository.signOut()
            },
            lobbyMessages = lobbyState.value,
            onSendLobby = { text -> scope.launch(block = sendLobbyMessage(repository, text)) },
            onWatchLobby = { repository.setLobbyWatching(it) },
            incoming = incomingState.value,
            outgoing = outgoingState.value,
            blocked = blockedState.value,
            onAcceptFriend = { name -> scope.launch(block = acceptFriendRequest(repository, name, snackbarHostState)) },
            onDeclineFriend = { name -> scope.launch(block = declineFriendRequest(repository, name, snackbarHostState)) },
            onAddFriendFromLobby = { user -> scope.launch(block = sendFriendRequest(repository, user, snackbarHostState)) },
            appUpdate = appUpdateState.value,
            onOpenUpdate = { showUpdateState.value = true },
            onOpenProfile = { user -> navController.navigate("friend/$user") },
            onCheckUpdate = {
                repository.checkAppUpdate()
            },
            ocioRooms = ocioRoomsState.value,
            activeRoom = activeRoomState.value,
            ocioPublic = ocioPublicState.value,
            onOpenOcioHub = {
                app.ocio.dismiss()
                repository.openOcioHub()
            },
            onOpenPublicOcio = { repository.openPublicOcio() },
            onOpenOcioRoom = { repository.openOcioRoom(it) },
            onCreateOcioRoom = { title, url -> CreateOcioRoomAction(repository, scope, snackbarHostState)(title, url) },
            onJoinOcioRoom = { code -> JoinOcioRoomAction(repository)(code) },
            onUpdateOcioRoom = { title, url -> scope.launch { UpdateOcioRoomAction(repository, title, url, snackbarHostState)(this) } },
            onDeleteOcioMessage = { msg -> scope.launch { DeleteOcioMessageAction(repository, msg, snackbarHostState)(this) } },
            onLeaveOcioRoom = {
                app.ocio.dismiss()
                repository.leaveOcioRoom()
            },
            onCloseOcioRoom = {
                app.ocio.dismiss()
                repository.closeOcioRoom()
            },
            onUpdatePublicOcio = { title, url, enabled -> scope.launch { UpdatePublicOcioAction(repository, title, url, enabled, snackbarHostState)(this) } },
            onClaimOcioAdmin = { password -> scope.launch { ClaimPublicOcioAction(repository, password, snackbarHostState)(this) } },
            onBanLobbyUser = { user, minutes -> scope.launch { BanLobbyUserAction(repository, user, minutes, snackbarHostState)(this) } },
            onUnbanLobbyUser = { user -> scope.launch { unbanUserAction(repository, user, snackbarHostState) } },
            onBlockUser = { user -> scope.launch { blockUserAction(repository, user, snackbarHostState) } },
            lobbyLoading = lobbyLoadingState.value,
            ocioFocusTick = ocioFocusTickState.longValue,
            onOcioFullscreen = { ocioFullscreenState.value = it },
        )
    }
}
