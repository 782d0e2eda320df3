package com.meldato.app.data

import com.meldato.app.model.ChatMessage

/**
 * Orders messages by sortAt(), earliest first; a null or non-ChatMessage element throws.
 */
internal class DedupeMessagesComparator<T> : Comparator<T?> {

    override fun compare(a: T?, b: T?): Int =
        compareValues((a as ChatMessage).sortAt(), (b as ChatMessage).sortAt())

}
