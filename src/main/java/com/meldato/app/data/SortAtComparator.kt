package com.meldato.app.data

import com.meldato.app.model.ChatMessage

/**
 * Orders messages by sortAt(), earliest first.
 */
internal class SortAtComparator : Comparator<ChatMessage> {

    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.sortAt(), b.sortAt())

}
