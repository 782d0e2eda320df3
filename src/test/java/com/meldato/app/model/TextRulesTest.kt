/*
 * Tests the text rules for message previews and emotes. The expectations shown are: previewText
 * names each message kind and puts deletion first. emojiPreview rewrites known shortcodes and
 * leaves unknown ones as typed. standaloneEmotes returns a list only when the whole text is
 * between one and eight known tokens separated by spaces.
 */
package com.meldato.app.model

import com.meldato.app.ui.components.StandaloneEmote
import com.meldato.app.ui.components.standaloneEmotes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextRulesTest {
    /**
     * Only the kind, body, deleted flag and file name vary between cases, and the rest are fixed
     * values.
     */
    private fun msg(kind: MessageKind, body: String = "", deleted: Boolean = false, fileName: String? = null) =
        ChatMessage("m1", "ana", false, "Ana", body, 1L, kind, fileName = fileName, deleted = deleted)

    @Test
    fun previewTextNamesEachKindAndHidesDeleted() {
        // Deletion wins over kind and file name.
        assertEquals("Mensaje eliminado", msg(MessageKind.Image, "x", deleted = true, fileName = "a.jpg").previewText())
        assertEquals("Zumbido", msg(MessageKind.Nudge).previewText())
        assertEquals("Foto", msg(MessageKind.Image).previewText())
        assertEquals("Video", msg(MessageKind.Video).previewText())
        assertEquals("Audio", msg(MessageKind.Audio).previewText())
        assertEquals("informe.pdf", msg(MessageKind.File, fileName = "informe.pdf").previewText())
        assertEquals("Archivo", msg(MessageKind.File).previewText())
        // System text is cut to its first 80 characters.
        assertEquals("s".repeat(80), msg(MessageKind.System, "s".repeat(100)).previewText())
        // Text previews pass through the same shortcode rewriting that emojiPreview does.
        assertEquals("hola KEKW Pikachu", msg(MessageKind.Text, "hola :kekw: :pk025:").previewText())
        // A body of only spaces falls back to "Mensaje".
        assertEquals("Mensaje", msg(MessageKind.Text, "  ").previewText())
    }

    @Test
    fun emojiPreviewKeepsUnknownTokens() {
        assertEquals("hola KEKW :foo: Pikachu :pk152:", emojiPreview("hola :kekw: :foo: :pk025: :pk152:"))
    }

    @Test
    fun standaloneEmotesOnlyForOneToEightKnownTokens() {
        assertEquals(
            listOf(StandaloneEmote(pokemonId = 25), StandaloneEmote(emoji = ChatEmojisBySlug.getValue("catjam"))),
            standaloneEmotes("  :pk25:  :catjam: "),
        )
        assertNull(standaloneEmotes("hola"))
        // A single unknown token makes the whole text ineligible.
        assertNull(standaloneEmotes(":kekw: :foo:"))
        assertNull(standaloneEmotes("jaja :kekw:"))
        assertNull(standaloneEmotes(":kekw: jaja"))
        assertNull(standaloneEmotes(":pk152:"))
        // Tokens that otherwise qualify are refused when allowPokemon is false.
        assertNull(standaloneEmotes(":pk025:", allowPokemon = false))
        // Eight tokens in a row with no spaces between them still count, but nine give null.
        assertEquals(8, standaloneEmotes(":kekw:".repeat(8))?.size)
        assertNull(standaloneEmotes(":kekw:".repeat(9)))
    }
}
