/*
 * Turns classic text emoticons into emoji by applying fixed string substitutions in turn.
 */
package com.meldato.app.model

// --- Emoticons: convert classic MSN text shortcuts to emoji ---
fun classicEmoticons(text: String): String {
    var out = text
    val map = listOf(
        ":D" to "😃", ":-D" to "😃", ":P" to "😛", ":-P" to "😛", ":p" to "😛",
        ";)" to "😉", ";-)" to "😉", ":)" to "🙂", ":-)" to "🙂", ":(" to "🙁", ":-(" to "🙁",
        ":O" to "😮", "(L)" to "❤️", "(l)" to "❤️", "(Y)" to "👍", "(N)" to "👎",
        "(A)" to "😇", "^^" to "☺️", "xD" to "😆", "XD" to "😆",
    )
    // Each pair replaces every match in the text in list order, so "hi :)" becomes "hi 🙂".
    for ((k, v) in map) out = out.replace(k, v)
    return out
}
