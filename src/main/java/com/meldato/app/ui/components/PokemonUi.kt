/*
 * Compose pieces for a chat UI: a framed panel, a drawn ball icon, presence orbs, avatars, and
 * chat text in which `:pkNNN:` and `:slug:` tokens become images. ChatTokenRegex is shared by
 * standaloneEmotes and PokemonText, so both read tokens the same way. standaloneEmotes decides
 * whether a whole message is emotes only; EmoteRow then draws them large at the size from
 * emoteSizeFor, while PokemonText swaps tokens for inline images inside ordinary text.
 * PokemonEmoji and AssetEmoji load PNGs from app assets and show "?" when loading fails.
 * DisplayPicture layers an image or an initial with an optional PresenceOrb.
 */
package com.meldato.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.meldato.app.model.Presence
import com.meldato.app.model.ChatEmojisBySlug
import com.meldato.app.model.PokemonById
import com.meldato.app.ui.theme.Msn
import kotlin.math.abs

/**
 * Group 1 captures one to three digits after "pk", and group 2 captures a 2–40 character slug of
 * lowercase letters, digits and hyphens. The pk branch is tried first, so ":pk25:" fills group 1
 * and leaves group 2 empty.
 */
private val ChatTokenRegex = Regex(""":pk(\d{1,3}):|:([a-z0-9-]{2,40}):""")
/**
 * Indexed by the name's hash in DisplayPicture, so a given name always gets the same tint.
 */
private val AvatarColors = listOf(
    Color(0xFFB3E5FC), Color(0xFFFFCCBC), Color(0xFFC8E6C9),
    Color(0xFFFFE082), Color(0xFFD1C4E9), Color(0xFFB2DFDB),
    Color(0xFFFFCDD2), Color(0xFFDCEDC8),
)

/**
 * Modifier order builds a double border: a dark outer stroke over the fill, a 3dp gap, then an
 * inner blue stroke with a smaller radius (7dp) so it follows the outer curve, and finally 12dp of
 * content padding.
 */
@Composable
fun PokeFrame(
    modifier: Modifier = Modifier,
    fill: Color = MaterialTheme.colorScheme.surface,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .border(width = 3.dp, color = Color(0xFF1A1A1A), shape = RoundedCornerShape(10.dp))
            .background(fill, RoundedCornerShape(10.dp))
            .padding(3.dp)
            .border(width = 2.dp, color = Msn.DialogBlue, shape = RoundedCornerShape(7.dp))
            .padding(12.dp),
        content = content,
    )
}

@Composable
fun PokeBall(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // The radius comes from the smaller side, so the ball stays round and sits at the top-left
        // of a non-square canvas.
        val r = this.size.minDimension / 2f
        val c = Offset(r, r)
        drawCircle(Color(0xFFE3350D), r)
        // Painting white over the lower half of the red disc leaves only the top half red.
        drawRect(Color(0xFFFFFFFF), topLeft = Offset(0f, r), size = Size(r * 2f, r))
        drawCircle(Color(0xFF1A1A1A), r, style = Stroke(width = r * 0.12f))
        drawLine(
            Color(0xFF1A1A1A),
            Offset(0f, r), Offset(r * 2f, r),
            strokeWidth = r * 0.14f,
        )
        // The centre button is a white disc, a dark ring and a light grey core, drawn last so it
        // covers the band.
        drawCircle(Color(0xFFFFFFFF), r * 0.28f)
        drawCircle(Color(0xFF1A1A1A), r * 0.28f, style = Stroke(width = r * 0.10f))
        drawCircle(Color(0xFFE8E8E8), r * 0.14f)
    }
}

@Composable
fun PokemonEmoji(id: Int, size: Dp, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Decoding happens once per id. The id is zero-padded to three digits, so id 7 reads
    // "pkmn/007.png". A missing asset becomes null through runCatching.
    val bmp = remember(id) {
        runCatching { ctx.assets.open("pkmn/${id.toString().padStart(3, '0')}.png").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    if (bmp != null) {
        // FilterQuality.None keeps the small sprite's pixels sharp when it is scaled up.
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = PokemonById[id]?.name,
            modifier = modifier.size(size),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,
        )
    } else {
        Text("?", style = MaterialTheme.typography.labelSmall, modifier = modifier)
    }
}

/** Colour PNG from app assets `emoji/<file>`. */
@Composable
fun AssetEmoji(file: String, size: Dp, modifier: Modifier = Modifier, name: String? = null) {
    val ctx = LocalContext.current
    // The raw bytes are read once per file name and passed to Coil as the image model.
    val bytes = remember(file) {
        runCatching { ctx.assets.open("emoji/$file").use { it.readBytes() } }.getOrNull()
    }
    if (bytes == null) {
        // Unlike PokemonEmoji's fallback, this "?" is given the emoji's size, so the layout does
        // not shift.
        Text("?", style = MaterialTheme.typography.labelSmall, modifier = modifier.size(size))
        return
    }
    AsyncImage(
        model = bytes,
        contentDescription = name,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

/** If [text] is built ONLY from known emotes, returns them (1..8) to render big; else null. */
fun standaloneEmotes(text: String, allowPokemon: Boolean = true): List<StandaloneEmote>? {
    // Leading and trailing whitespace is ignored, so "  :pk25:  " still counts as emote-only.
    val t = text.trim()
    if (t.isEmpty()) return null
    val matches = ChatTokenRegex.findAll(t).toList()
    if (matches.isEmpty()) return null
    var idx = 0
    val out = mutableListOf<StandaloneEmote>()
    for (m in matches) {
        // Any non-blank text before a token rejects the message, while spaces between tokens are
        // allowed. For example, ":pk25: :smile:" passes, but ":pk25: hi" does not.
        if (t.substring(idx, m.range.first).isNotBlank()) return null
        val pk = m.groupValues[1].toIntOrNull()
        val slug = m.groupValues[2]
        when {
            // An id outside 1..151, such as ":pk200:", fails here. Its slug group is empty, so it
            // reaches the else branch and the whole message is rejected.
            pk != null && pk in 1..151 -> {
                if (!allowPokemon) return null
                out += StandaloneEmote(pokemonId = pk)
            }
            slug.isNotEmpty() -> {
                // An unknown slug returns null from the whole function through the elvis return,
                // not just skipping that token.
                out += StandaloneEmote(emoji = ChatEmojisBySlug[slug] ?: return null)
            }
            else -> return null
        }
        idx = m.range.last + 1
    }
    if (t.substring(idx).isNotBlank()) return null
    // Nine or more tokens return null, so such a message falls back to normal inline rendering.
    if (out.size !in 1..8) return null
    return out
}

@Composable
fun EmoteRow(emotes: List<StandaloneEmote>, size: Dp, modifier: Modifier = Modifier) {
    // pokemonId takes precedence; an entry with neither field set draws nothing.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        for (e in emotes) {
            if (e.pokemonId != null) PokemonEmoji(e.pokemonId, size)
            else e.emoji?.let { AssetEmoji(it.file, size, name = it.name) }
        }
    }
}

/**
 * Fewer emotes are drawn larger. Counts of four or more, and zero or negative counts, all get
 * 36dp.
 */
fun emoteSizeFor(count: Int): Dp = when {
    count == 1 -> 64.dp
    count == 2 -> 52.dp
    count == 3 -> 44.dp
    else -> 36.dp
}

/**
 * Builds two things from the same regex matches: an annotated string with placeholder keys
 * "pk<id>" or "e-<slug>", and a map from those keys to composables. The keys must match exactly
 * for the images to appear. A repeated token reuses one key, so the map holds one entry per
 * distinct token.
 */
@Composable
fun PokemonText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = Color.Unspecified,
    emojiSize: Dp = 28.dp,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    allowPokemon: Boolean = true,
) {
    val matches = remember(text) { ChatTokenRegex.findAll(text).toList() }
    // Text with no tokens skips the annotated-string work entirely.
    if (matches.isEmpty()) {
        Text(text, modifier, style = style, color = color, maxLines = maxLines, overflow = overflow)
        return
    }
    // Converting the dp size to sp at the current density makes the placeholder box match the
    // drawn image.
    val emojiSp = with(LocalDensity.current) { emojiSize.toSp() }
    val annotated = remember(text, allowPokemon) {
        buildAnnotatedString {
            var last = 0
            for (m in matches) {
                if (m.range.first > last) append(text.substring(last, m.range.first))
                val pk = m.groupValues[1].toIntOrNull()
                val slug = m.groupValues[2]
                when {
                    // When pokemon are disallowed, or the id is out of range, a pk token falls to
                    // the else branch and stays as literal text. The alternate text ("?" or the
                    // slug) is used when inline content is unavailable.
                    pk != null && pk in 1..151 && allowPokemon -> {
                        appendInlineContent("pk$pk", PokemonById[pk]?.name ?: "?")
                    }
                    // Unknown slugs also stay as their literal ":slug:" text.
                    slug.isNotEmpty() && ChatEmojisBySlug.containsKey(slug) -> {
                        appendInlineContent("e-$slug", ChatEmojisBySlug[slug]?.name ?: slug)
                    }
                    else -> append(m.value)
                }
                last = m.range.last + 1
            }
            if (last < text.length) append(text.substring(last))
        }
    }
    val inline = remember(text, emojiSize, allowPokemon) {
        buildMap {
            for (m in matches) {
                val pk = m.groupValues[1].toIntOrNull()
                val slug = m.groupValues[2]
                // This mirrors the conditions used to build the annotated string, so each
                // placeholder key has a matching entry.
                if (allowPokemon && pk != null && pk in 1..151) {
                    put("pk$pk", InlineTextContent(Placeholder(emojiSp, emojiSp, PlaceholderVerticalAlign.TextCenter)) {
                        PokemonEmoji(pk, emojiSize)
                    })
                } else if (slug.isNotEmpty()) {
                    // Unknown slugs add no entry, matching the raw text appended for them above.
                    val e = ChatEmojisBySlug[slug] ?: continue
                    put("e-$slug", InlineTextContent(Placeholder(emojiSp, emojiSp, PlaceholderVerticalAlign.TextCenter)) {
                        AssetEmoji(e.file, emojiSize, name = e.name)
                    })
                }
            }
        }
    }
    Text(
        annotated,
        modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
        inlineContent = inline,
    )
}

/**
 * Round presence indicator filled with the presence colour, with a highlight
 * and a white rim.
 */
@Composable
fun PresenceOrb(presence: Presence, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // Invisible users are shown with the Offline colour, so others cannot tell the two apart.
    val fill = when (presence) {
        Presence.Online -> Msn.Online
        Presence.Busy -> Msn.Busy
        Presence.Away -> Msn.Away
        Presence.Invisible, Presence.Offline -> Msn.Offline
    }
    Canvas(modifier.size(size)) {
        val r = this.size.minDimension / 2f
        drawCircle(fill, r)
        // small highlight, top-left
        drawCircle(Color.White.copy(alpha = 0.45f), r * 0.35f, Offset(r * 0.42f, r * 0.38f))
        // white rim
        drawCircle(Color.White, r, style = Stroke(width = r * 0.16f))
    }
}

/** Avatar = remote picture or drawable if we have one, else a letter initial on a tinted disc. Optional presence orb. */
@Composable
fun DisplayPicture(
    resId: Int?,
    name: String,
    presence: Presence?,
    size: Dp,
    modifier: Modifier = Modifier,
    orbSize: Dp = size * 0.28f,
    avatarUrl: String? = null,
) {
    // The absolute hash is taken modulo the palette size. For example, a hash of -10 gives 10 % 8
    // = 2, the third colour.
    val bg = AvatarColors[abs(name.hashCode()) % AvatarColors.size]
    // The outer box is 4dp larger than the avatar, leaving room at the corner for the presence
    // orb.
    Box(modifier.size(size + 4.dp)) {
        Box(
            modifier = Modifier
                .size(size)
                .align(Alignment.Center)
                .clip(CircleShape)
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // The remote URL wins over the drawable resource, and the letter initial is used only
            // when neither is present.
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (resId != null && resId != 0) {
                // A resource id of 0 is treated the same as no resource.
                Image(
                    painter = painterResource(resId),
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The first non-space character is uppercased, and a blank name shows "?". The
                // font is 38% of the avatar size, so a 40dp avatar gets a 15.2sp letter.
                val initial = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
                Text(
                    initial,
                    color = Msn.Navy,
                    fontSize = (size.value * 0.38f).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        if (presence != null) {
            // The orb is pinned to the bottom-end corner and nudged 1dp inward.
            PresenceOrb(
                presence,
                Modifier.align(Alignment.BottomEnd).offset(x = (-1).dp, y = (-1).dp),
                orbSize,
            )
        }
    }
}

/**
 * Uses the same presence-to-colour mapping as PresenceOrb, for callers that need the colour
 * without drawing the orb.
 */
fun Presence.orbColor(): Color = when (this) {
    Presence.Online -> Msn.Online
    Presence.Busy -> Msn.Busy
    Presence.Away -> Msn.Away
    Presence.Invisible, Presence.Offline -> Msn.Offline
}
