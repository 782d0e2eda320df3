/*
 * Builds the signed-in home shell: it keeps the selected tab and a cinema flag, draws a navigation
 * rail in landscape or a bottom bar in portrait, shows an update banner, and renders one of four
 * screens for the tab. All data and actions come in as parameters and are passed on to the chosen
 * screen. The only local state is the tab index and ocioCinema, which LeisureScreen sets through
 * onTheaterChange to hide the navigation, the banner and the insets. Whether Ocio is immersive is
 * reported upward through onOcioFullscreen, and that report is reset to false when the shell
 * leaves composition.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.meldato.app.data.NotifyPrefs
import com.meldato.app.model.Contact
import com.meldato.app.model.FriendRequest
import com.meldato.app.model.LeisureEvent
import com.meldato.app.model.Presence
import com.meldato.app.ui.isLandscape
import com.meldato.app.ui.theme.Msn
import com.meldato.app.ui.theme.Murmur

/**
 * The default onSaveProfile splits one save into the three single-field callbacks, called in the
 * order name, personal message, bio.
 */
@Composable
fun MainHome(
    me: com.meldato.app.model.Profile, contacts: List<Contact>,
    chatMessages: List<com.meldato.app.model.ChatMessage> = emptyList(),
    leisure: LeisureEvent, onOpenChat: (String) -> Unit,
    onHideChat: (String) -> Unit = {},
    onMuteChat: (String, Boolean) -> Unit = { _, _ -> },
    onPinChat: (String, Boolean) -> Unit = { _, _ -> },
    notify: NotifyPrefs? = null,
    onPresence: (Presence) -> Unit, onPersonalMessage: (String) -> Unit, onDisplayName: (String) -> Unit, onBio: (String) -> Unit,
    onSaveProfile: (String, String, String) -> Unit = { n, s, b -> onDisplayName(n); onPersonalMessage(s); onBio(b) },
    onPickAvatar: () -> Unit, onAddContact: () -> Unit, onSignOut: () -> Unit,
    lobbyMessages: List<com.meldato.app.model.ChatMessage>, onSendLobby: (String) -> Unit,
    onWatchLobby: (Boolean) -> Unit,
    incoming: List<FriendRequest> = emptyList(),
    outgoing: List<FriendRequest> = emptyList(),
    blocked: List<Contact> = emptyList(),
    onAcceptFriend: (String) -> Unit = {}, onDeclineFriend: (String) -> Unit = {},
    onAddFriendFromLobby: (String) -> Unit = {},
    appUpdate: com.meldato.app.model.AppUpdate? = null,
    onOpenUpdate: () -> Unit = {},
    onOpenProfile: (String) -> Unit = {},
    onCheckUpdate: () -> Unit = {},
    ocioRooms: List<com.meldato.app.model.LeisureRoom> = emptyList(),
    activeRoom: com.meldato.app.model.LeisureRoom? = null,
    ocioPublic: Boolean = false,
    onOpenOcioHub: () -> Unit = {},
    onOpenPublicOcio: () -> Unit = {},
    onOpenOcioRoom: (String) -> Unit = {},
    onCreateOcioRoom: suspend (title: String, url: String) -> Unit = { _, _ -> },
    onJoinOcioRoom: suspend (code: String) -> Unit = {},
    onUpdateOcioRoom: (title: String, url: String) -> Unit = { _, _ -> },
    onDeleteOcioMessage: (com.meldato.app.model.ChatMessage) -> Unit = {},
    onLeaveOcioRoom: () -> Unit = {},
    onCloseOcioRoom: () -> Unit = {},
    onUpdatePublicOcio: (title: String, url: String, enabled: Boolean) -> Unit = { _, _, _ -> },
    onClaimOcioAdmin: (password: String) -> Unit = {},
    onBanLobbyUser: (username: String, minutes: Int) -> Unit = { _, _ -> },
    onUnbanLobbyUser: (username: String) -> Unit = {},
    onBlockUser: (username: String) -> Unit = {},
    lobbyLoading: Boolean = false,
    ocioFocusTick: Long = 0L,
    onOcioFullscreen: (Boolean) -> Unit = {}
) {
    // Tab index from 0 to 3, in the order of labels and of the when branches below.
    var tab by remember { mutableIntStateOf(0) }
    // True only while LeisureScreen reports theater mode through onTheaterChange; it hides the
    // rail or bar, the update banner and the scaffold insets.
    var ocioCinema by remember { mutableStateOf(false) }
    // Every navigation click goes through here, so tab changes and cinema reset stay together.
    fun goTab(next: Int) {
        // Cinema can only be switched on from the Ocio screen, so leaving Ocio must clear it;
        // otherwise the other tabs would show with no rail or bar to navigate back.
        if (next != 2) ocioCinema = false
        // The comparison runs before the assignment, so tapping the tab already shown does not ask
        // for an update check.
        if (tab != next) onCheckUpdate()
        tab = next
    }
    // The list index is the tab number, so reordering these labels changes which screen each when
    // branch shows.
    val labels = listOf("Chats", "Contactos", "Ocio", "Perfil")
    // Order and size must match labels.
    val icons = listOf<@Composable () -> Unit>(
        {
            // A red dot with no count shows when at least one contact has unread messages; an
            // empty contact list shows none.
            BadgedBox(badge = { if (contacts.any { it.unread > 0 }) Badge(containerColor = Color(0xFFE53935)) }) {
                Icon(Icons.Default.Chat, null)
            }
        },
        {
            // Counts incoming friend requests, so three requests show as "+3" and zero shows no
            // badge.
            val pending = incoming.size
            BadgedBox(badge = { if (pending > 0) Badge { Text("+$pending") } }) {
                Icon(Icons.Default.People, null)
            }
        },
        { Icon(Icons.Default.Movie, null) },
        { Icon(Icons.Default.Person, null) },
    )
    // Cada nuevo ocioFocusTick (> 0) lleva a la pestaña Ocio.
    LaunchedEffect(ocioFocusTick) {
        // This sets tab directly instead of calling goTab, so no update check runs. The default 0
        // is skipped, and a repeated identical tick does not restart the effect.
        if (ocioFocusTick > 0L) tab = 2
    }

    // Modo inmersivo si estás en Ocio con hub o sala (aun sin "full-bleed" del reproductor).
    val ocioFull = tab == 2 && (ocioPublic || activeRoom != null)
    // Restarts whenever ocioFull flips, so the caller always gets the current value; for example,
    // Ocio with an active room reports true, and switching to Chats reports false.
    LaunchedEffect(ocioFull) { onOcioFullscreen(ocioFull) }
    // Keyed on Unit, so this runs only when MainHome leaves composition, and the caller is not
    // left in fullscreen mode.
    DisposableEffect(Unit) {
        onDispose {
            onOcioFullscreen(false)
        }
    }

    // Landscape picks the side rail and portrait picks the bottom bar; cinema mode suppresses
    // both.
    val landscape = isLandscape()
    // The bar and the rail take different colour types, so the same palette is built twice.
    val barColors = NavigationBarItemDefaults.colors(
        selectedIconColor = Msn.Teal,
        selectedTextColor = Murmur.Pearl,
        indicatorColor = Msn.Teal.copy(alpha = 0.25f),
        unselectedIconColor = Murmur.Mist,
        unselectedTextColor = Murmur.Mist,
    )
    val railColors = NavigationRailItemDefaults.colors(
        selectedIconColor = Msn.Teal,
        selectedTextColor = Murmur.Pearl,
        indicatorColor = Msn.Teal.copy(alpha = 0.25f),
        unselectedIconColor = Murmur.Mist,
        unselectedTextColor = Murmur.Mist,
    )
    // In cinema mode both showRail and showBar are false, and the insets drop to zero so content
    // can reach the screen edges.
    val hideChrome = ocioCinema
    val showRail = landscape && !hideChrome
    val showBar = !landscape && !hideChrome
    val scaffoldInsets = if (hideChrome) WindowInsets(0, 0, 0, 0) else ScaffoldDefaults.contentWindowInsets

    // The rail sits left of the Scaffold, which takes the remaining width through weight(1f).
    Row(modifier = Modifier.fillMaxSize()) {
        if (showRail) {
            NavigationRail(
                modifier = Modifier
                    .fillMaxHeight()
                    .statusBarsPadding(),
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                // Rail items share labels, icons and goTab with the bottom bar, so both
                // navigations behave the same.
                labels.forEachIndexed { index, label ->
                    NavigationRailItem(
                        selected = tab == index,
                        onClick = { goTab(index) },
                        icon = icons[index],
                        label = { Text(label) },
                        colors = railColors,
                    )
                }
            }
        }
        // Only a bottom bar is given; its padding is applied to the content unless cinema mode is
        // on.
        Scaffold(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            bottomBar = {
                if (showBar) {
                    NavigationBar {
                        labels.forEachIndexed { index, label ->
                            NavigationBarItem(
                                selected = tab == index,
                                onClick = { goTab(index) },
                                icon = icons[index],
                                label = { Text(label) },
                                colors = barColors,
                            )
                        }
                    }
                }
            },
            contentWindowInsets = scaffoldInsets,
        ) { padding ->
            Column(
                modifier = Modifier
                    .then(if (hideChrome) Modifier else Modifier.padding(padding))
                    .fillMaxSize()
            ) {
                // The whole row is clickable for onOpenUpdate, and the banner stays hidden in
                // cinema mode.
                if (appUpdate != null && !ocioCinema) Surface(
                    color = Msn.Yellow, contentColor = Msn.Navy,
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenUpdate)
                            .padding(
                                horizontal = 16.dp,
                                vertical = if (landscape) 6.dp else 10.dp,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted column pushes "Actualizar" to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text("Nueva versión ${appUpdate.versionName}", fontWeight = FontWeight.Bold)
                            // Release notes appear only in portrait, to save height in landscape.
                            if (appUpdate.notes.isNotBlank() && !landscape) {
                                // Takes the first line that is still non-blank after removing
                                // spaces and leading bullet marks. For example, "  • Fixes
                                // crash\n- more" gives "Fixes crash". Notes of just "•" leave
                                // nothing, so the raw notes are shown instead.
                                val first = appUpdate.notes.lineSequence()
                                    .map { it.trim().trimStart('•', '-', '*').trim() }
                                    .firstOrNull { it.isNotBlank() }
                                Text(
                                    first ?: appUpdate.notes,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Text("Actualizar", fontWeight = FontWeight.Bold)
                    }
                }
                // Fills the height left under the banner, so each tab screen gets the rest of the
                // column.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Tabs 0 and 1 both use ContactListScreen and differ by chatsOnly and by the extra
                // data they receive.
                when (tab) {
                    // Tab 0 shows the contact list as the chats list and gets the chat hide, mute
                    // and pin actions.
                    0 -> ContactListScreen(
                        me, contacts, onOpenChat, onPresence, onPersonalMessage, onDisplayName, onAddContact, onSignOut,
                        chatsOnly = true,
                        onOpenProfile = onOpenProfile,
                        onHideChat = onHideChat, onMuteChat = onMuteChat, onPinChat = onPinChat,
                        messages = chatMessages,
                    )
                    // The contacts tab gets incoming and outgoing requests, accept and decline
                    // actions, and the blocked list instead of the chat actions and messages.
                    1 -> ContactListScreen(
                        me, contacts, onOpenChat, onPresence, onPersonalMessage, onDisplayName, onAddContact, onSignOut,
                        chatsOnly = false, incoming = incoming, outgoing = outgoing,
                        onAccept = onAcceptFriend, onDecline = onDeclineFriend,
                        onOpenProfile = onOpenProfile, blocked = blocked,
                    )
                    // myFriends and pendingOut are lowercased sets, so a lobby name like "Ana"
                    // matches a contact id "ana"; onTheaterChange is the only writer of
                    // ocioCinema.
                    2 -> LeisureScreen(
                        event = leisure, rooms = ocioRooms, activeRoom = activeRoom, publicLobby = ocioPublic,
                        myUsername = me.id,
                        lobbyMessages = lobbyMessages, onSendLobby = onSendLobby, onWatchLobby = onWatchLobby,
                        onAddFriendLobby = onAddFriendFromLobby,
                        myFriends = contacts.map { it.id.lowercase() }.toSet(),
                        pendingOut = outgoing.map { it.username.lowercase() }.toSet(),
                        onOpenOcioHub = onOpenOcioHub,
                        onOpenPublicLobby = onOpenPublicOcio,
                        onOpenRoom = onOpenOcioRoom,
                        onCreateRoom = onCreateOcioRoom,
                        onJoinRoom = onJoinOcioRoom,
                        onUpdateRoom = onUpdateOcioRoom,
                        onDeleteOcioMessage = onDeleteOcioMessage,
                        onLeaveRoom = onLeaveOcioRoom,
                        onCloseRoom = onCloseOcioRoom,
                        onTheaterChange = { ocioCinema = it },
                        onUpdatePublic = onUpdatePublicOcio,
                        onClaimAdmin = onClaimOcioAdmin,
                        onBanUser = onBanLobbyUser,
                        onUnbanUser = onUnbanLobbyUser,
                        onBlockUser = onBlockUser,
                        lobbyLoading = lobbyLoading,
                    )
                    else -> ProfileScreen(me, onPresence, onDisplayName, onPersonalMessage, onBio, onSaveProfile, onPickAvatar, onSignOut, notify = notify)
                }
                }
            }
        }
    }
}
