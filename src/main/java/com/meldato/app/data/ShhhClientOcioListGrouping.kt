/*
 * Groups room codes by the code itself, so the keys of eachCount list every distinct code once, in
 * first-seen order.
 */
package com.meldato.app.data

import kotlin.collections.Grouping

class ShhhClientOcioListGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
