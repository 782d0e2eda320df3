/*
 * Draws the chat screen's top app bar, which shows either a contact header or an in-conversation
 * search field depending on `searching`. All state is owned by the caller: the query, the hit
 * list, the current hit index, the menu-open flag and the focus requester are passed in, and each
 * user action goes back through a callback rather than being changed here. In search mode the
 * actions show a position counter and previous/next buttons, which compute a wrapped index and
 * hand it to onSearchHitChange. Otherwise they offer search, an overflow menu and the contact's
 * picture. The back arrow calls onSearchClose while searching or while a query is still non-empty,
 * and only otherwise calls onBack.
 */
package com.meldato.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.meldato.app.model.Contact
import com.meldato.app.ui.components.DisplayPicture
import com.meldato.app.ui.theme.Msn

/**
 * searchHit is used only as a zero-based position within searchHits, and only the list's size and
 * last index are read here. Match values themselves are never inspected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenTopBar(
    contact: Contact,
    typing: Boolean,
    scheme: ColorScheme,
    searching: Boolean,
    searchQuery: String,
    searchHits: List<Int>,
    searchHit: Int,
    searchFocus: FocusRequester,
    chatMenu: Boolean,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onSearchChange: (String) -> Unit,
    onSearchClose: () -> Unit,
    onOpenSearch: () -> Unit,
    onSearchHitChange: (Int) -> Unit,
    onToggleChatMenu: (Boolean) -> Unit,
    onToggleMute: () -> Unit,
    onTogglePin: () -> Unit,
    onConfirmClear: (Boolean) -> Unit,
) {
    TopAppBar(
            title = {
                if (searching) {
                    // Attaching searchFocus here lets the caller move focus into the field when
                    // search opens. Compose requires the requester to be attached in composition
                    // before requestFocus is called on it. The transparent container colors let
                    // the field blend into the bar's surface color.
                    OutlinedTextField(
                            value = searchQuery,
                            onValueChange = onSearchChange,
                            modifier = Modifier.fillMaxWidth().focusRequester(searchFocus),
                            placeholder = { Text("Search this conversation…", color = scheme.onSurfaceVariant) },
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodyMedium.copy(color = scheme.onSurface),
                            colors = androidx.compose.material3.TextFieldDefaults.colors(
                                focusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                                unfocusedContainerColor = androidx.compose.ui.graphics.Color.Transparent,
                            ),
                    )
                } else {
                    // The whole header row opens the profile, the same as the avatar and the "View
                    // profile" menu item.
                    Row(
                            modifier = Modifier.clickable { onOpenProfile() },
                            verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            // A long display name is cut to one ellipsized line so it cannot push
                            // the actions off the bar.
                            Text(
                                    contact.displayName,
                                    style = MaterialTheme.typography.titleMedium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                            )
                            // While typing is true, the status line is replaced by "typing…" in
                            // teal. Otherwise it shows statusText in the muted onSurfaceVariant
                            // color.
                            Text(
                                    text = if (typing) "typing…" else contact.statusText,
                                    color = if (typing) Msn.Teal else scheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            },
            navigationIcon = { IconButton(onClick = { if (searching || searchQuery.isNotEmpty()) onSearchClose() else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            actions = {
                if (searching) {
                    // The counter and arrows appear only when there is at least one hit. With an
                    // empty list, lastIndex is -1, and it is never offered as a target.
                    if (searchHits.isNotEmpty()) {
                        // Shows a one-based position, for example searchHit 0 with 4 hits reads
                        // "1/4".
                        Text(
                            "${searchHit + 1}/${searchHits.size}",
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Step through the matches, wrapping around at both ends
                        IconButton(onClick = { onSearchHitChange(if (searchHit <= 0) searchHits.lastIndex else searchHit - 1) }) { Icon(Icons.Filled.KeyboardArrowUp, "Previous match") }
                        // With 3 hits, lastIndex is 2, so Next from index 2 goes to 0 and Next
                        // from 0 goes to 1. Previous from 0 goes to 2.
                        IconButton(onClick = { onSearchHitChange(if (searchHit >= searchHits.lastIndex) 0 else searchHit + 1) }) { Icon(Icons.Filled.KeyboardArrowDown, "Next match") }
                    }
                } else {
                    // Only signals the request; the caller sets searching and is expected to
                    // request focus on searchFocus.
                    IconButton(onClick = onOpenSearch) { Icon(Icons.Filled.Search, "Search") }
                    Box {
                        // The menu's expanded state lives in the caller, so opening it only
                        // reports true. Tapping outside the menu reports false through
                        // onDismissRequest.
                        IconButton(onClick = { onToggleChatMenu(true) }) { Icon(Icons.Filled.MoreVert, "More") }
                        DropdownMenu(expanded = chatMenu, onDismissRequest = { onToggleChatMenu(false) }) {
                            DropdownMenuItem(
                                    text = { Text("View profile") },
                                    leadingIcon = { Icon(Icons.Filled.Person, null) },
                                    onClick = { onToggleChatMenu(false); onOpenProfile() },
                            )
                            // The label and icon follow the current isMuted value, so they flip
                            // only after the caller supplies an updated contact.
                            DropdownMenuItem(
                                    text = { Text(if (contact.isMuted) "Unmute chat" else "Mute chat") },
                                    leadingIcon = { Icon(if (contact.isMuted) Icons.Filled.NotificationsOff else Icons.Filled.MusicNote, null) },
                                    onClick = { onToggleChatMenu(false); onToggleMute() },
                            )
                            // Like mute, this reads the current isPinned value to choose between
                            // pin and unpin wording.
                            DropdownMenuItem(
                                    text = { Text(if (contact.isPinned) "Unpin chat" else "Pin chat") },
                                    leadingIcon = { Icon(Icons.Filled.PushPin, null) },
                                    onClick = { onToggleChatMenu(false); onTogglePin() },
                            )
                            HorizontalDivider()
                            // Clear chat removes nothing here. It closes the menu and passes true
                            // to onConfirmClear, leaving the actual clearing to the caller.
                            DropdownMenuItem(
                                    text = { Text("Clear chat") },
                                    leadingIcon = { Icon(Icons.Filled.CleaningServices, null) },
                                    onClick = { onToggleChatMenu(false); onConfirmClear(true) },
                            )
                        }
                    }
                    // A 36dp avatar with a presence indicator, which also opens the profile when
                    // tapped.
                    DisplayPicture(
                            resId = contact.avatarRes,
                            presence = contact.presence,
                            name = contact.displayName,
                            size = 36.dp,
                            modifier = Modifier.clickable { onOpenProfile() },
                            avatarUrl = contact.avatarUrl,
                    )
                    // Keeps a 12dp gap between the avatar and the bar's trailing edge.
                    Spacer(Modifier.width(12.dp))
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = scheme.surface,
                    titleContentColor = scheme.onSurface,
                    navigationIconContentColor = Msn.Teal,
            ),
    )
}
