/*
 * Groups chat messages by chat id, ignoring case, for Kotlin grouping operations.
 */
package com.meldato.app.data

import com.meldato.app.model.ChatMessage

internal class MergeIncomingGrouping(private val source: Iterable<ChatMessage>) : kotlin.collections.Grouping<ChatMessage, String> {

    override fun sourceIterator(): Iterator<ChatMessage> = source.iterator()

    /**
     * Lowercasing puts "AB" and "ab" in one group.
     */
    override fun keyOf(element: ChatMessage): String = element.chatId.lowercase()

}
