package com.meldato.app.data

import com.meldato.app.model.ChatMessage

/**
 * Orders messages by timestamp, oldest first; a null or non-ChatMessage element throws.
 */
internal class ApplyLobbySnapshotLambdaComparator<T> : Comparator<T?> {

    override fun compare(a: T?, b: T?): Int =
        compareValues((a as ChatMessage).timestamp, (b as ChatMessage).timestamp)

}
