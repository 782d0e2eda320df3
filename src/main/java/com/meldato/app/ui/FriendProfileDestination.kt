/*
 * Shows the profile of the contact whose id comes from the navigation argument, looking in friends
 * before blocked users. Screen actions become repository calls and navigation, built in remember
 * blocks keyed on what they capture. Block and remove hand off to helper functions in coroutines
 * on the given scope, while unblock runs inline. If neither list has the id, the screen pops
 * itself once.
 */
package com.meldato.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.meldato.app.data.MessengerRepository
import com.meldato.app.model.Contact
import com.meldato.app.ui.screens.FriendProfileScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedContentScope.FriendProfileDestination(
    entry: NavBackStackEntry,
    nav: NavHostController,
    repo: MessengerRepository,
    scope: CoroutineScope,
    blocked: State<List<Contact>>,
    contacts: State<List<Contact>>,
    snack: SnackbarHostState,
) {
    // A missing argument gives an empty id, which matches no contact and so pops the screen.
    val id = entry.arguments?.getString("id").orEmpty()
    // The blocked flag comes only from the blocked list, even if the same id is also in contacts.
    val blockedProfile = blocked.value.any { it.id == id }
    val f =
        contacts.value.find { it.id == id }
            ?: blocked.value.find { it.id == id }
    if (f != null) {
        val backCb: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val chatCb: () -> Unit =
            remember(nav, repo, id) {
                {
                    // If a chat screen lies beneath, the callback pops back to it rather than
                    // pushing a second chat.
                    val prev = nav.previousBackStackEntry?.destination?.route
                    if (prev != null && prev.startsWith("chat/")) nav.popBackStack()
                    else {
                        // The chat is marked read before navigating to it.
                        repo.markRead(id)
                        nav.navigate("chat/$id")
                    }
                }
            }
        val blockCb: () -> Unit = remember(scope, repo, id, nav) { { scope.launch { blockUserAndPop(repo, id, snack, nav) } } }
        val removeCb: () -> Unit = remember(scope, repo, id, nav) { { scope.launch { removeFriendAndPop(repo, id, snack, nav) } } }
        val unblockCb: () -> Unit =
            remember(scope, repo, id, nav) {
                {
                    scope.launch {
                        // The entry is captured before the suspending calls; showSnackbar suspends
                        // until the snackbar is dismissed or times out, so the pop check runs only
                        // after that.
                        val screen = nav.currentBackStackEntry
                        try {
                            repo.unblockUser(id)
                            snack.showSnackbar("Usuario desbloqueado")
                            // The screen closes only after the unblock succeeds; on failure it
                            // stays open and shows the error. A profile of someone who is no
                            // friend has closed itself by then; nothing more is popped.
                            if (nav.currentBackStackEntry == screen) nav.popBackStack()
                        } catch (e: Exception) {
                            snack.showError(e)
                        }
                    }
                }
            }
        FriendProfileScreen(
            contact = f,
            blocked = blockedProfile,
            onBack = backCb,
            onMessage = chatCb,
            onBlock = blockCb,
            onRemove = removeCb,
            onUnblock = unblockCb,
        )
    } else {
        // Unknown contact: leave the screen.
        LaunchedEffect(id) { nav.popBackStack() }
    }
}
