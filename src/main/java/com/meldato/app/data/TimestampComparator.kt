package com.meldato.app.data

import com.meldato.app.model.ChatMessage

/**
 * Orders messages by timestamp, oldest first.
 */
internal class TimestampComparator : Comparator<ChatMessage> {

    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.timestamp, b.timestamp)

}
