/*
 * Holds the fixed catalogue of chat emotes, lookups built from it, and a preview that turns emote
 * tokens in text into readable names. ChatEmojis is the source list. ChatEmojisBySlug and
 * OcioChatEmojis are derived from it once, as the top-level properties initialize in declaration
 * order, so each derived value must stay below the values it reads. emojiPreview uses
 * EmoteTokenRegex and the slug map to resolve ':slug:' tokens.
 */
package com.meldato.app.model

/**
 * OcioChatEmojis keeps this order, because filterNot preserves it. A slug only resolves in
 * previews if it fits EmoteTokenRegex's characters and length; a leading digit, as in
 * 95-crythumbsup, is allowed.
 */
val ChatEmojis: List<ChatEmoji> = listOf(
    ChatEmoji("eevee-happy", "eevee-happy.png", "eevee happy"),
    ChatEmoji("clownge", "clownge.png", "clownge"),
    ChatEmoji("mudkip-crying", "mudkip-crying.png", "mudkip crying"),
    ChatEmoji("vibecat", "vibecat.gif", "vibecat"),
    ChatEmoji("eevee-angry", "eevee-angry.png", "eevee angry"),
    ChatEmoji("teddiursa-happy", "teddiursa-happy.png", "teddiursa happy"),
    ChatEmoji("happy-pepe", "happy-pepe.png", "happy pepe"),
    ChatEmoji("chikorita-happy", "chikorita-happy.png", "chikorita happy"),
    ChatEmoji("jigglin", "jigglin.gif", "jigglin"),
    ChatEmoji("sasuke-stare", "sasuke-stare.gif", "sasuke stare"),
    ChatEmoji("poggies-peepo", "poggies-peepo.png", "poggies peepo"),
    ChatEmoji("cod-bruh", "cod-bruh.gif", "cod bruh"),
    ChatEmoji("pepecry", "pepecry.png", "pepecry"),
    ChatEmoji("eevee-sad", "eevee-sad.png", "eevee sad"),
    ChatEmoji("pepenosign", "pepenosign.png", "pepenosign"),
    ChatEmoji("cry", "cry.gif", "cry"),
    ChatEmoji("cat-jump", "cat-jump.gif", "cat jump"),
    ChatEmoji("rickroll", "rickroll.gif", "rickroll"),
    ChatEmoji("pepe-with-jesus", "pepe-with-jesus.png", "pepe with jesus"),
    ChatEmoji("eevee-shock", "eevee-shock.png", "eevee shock"),
    ChatEmoji("pepesendnudes", "pepesendnudes.png", "pepesendnudes"),
    ChatEmoji("hmm", "hmm.png", "hmm"),
    ChatEmoji("pepe-rage", "pepe-rage.png", "pepe rage"),
    ChatEmoji("prayge", "prayge.png", "prayge"),
    ChatEmoji("death", "death.png", "death"),
    ChatEmoji("pepeclown", "pepeclown.png", "PepeClown"),
    ChatEmoji("sadge", "sadge.png", "sadge"),
    ChatEmoji("sadge-pray", "sadge-pray.png", "sadge pray"),
    ChatEmoji("peepolove", "peepolove.png", "peepolove"),
    ChatEmoji("95-crythumbsup", "95-crythumbsup.png", "crythumbsup"),
    ChatEmoji("nowaying", "nowaying.gif", "nowaying"),
    ChatEmoji("ezpepe", "ezpepe.png", "EzPepe"),
    ChatEmoji("catjam", "catjam.gif", "catJAM"),
    ChatEmoji("lil-swag", "lil-swag.gif", "lil swag"),
    ChatEmoji("think", "think.png", "think"),
    ChatEmoji("pepeclown2", "pepeclown2.png", "pepeclown"),
    ChatEmoji("mudkip-happy", "mudkip-happy.png", "mudkip happy"),
    ChatEmoji("sadge2", "sadge2.png", "Sadge"),
    ChatEmoji("mudkip-sad", "mudkip-sad.png", "mudkip sad"),
    ChatEmoji("pedrolaughcry", "pedrolaughcry.gif", "pedrolaughcry"),
    ChatEmoji("gladgers", "gladgers.png", "gladgers"),
    ChatEmoji("copium", "copium.png", "copium"),
    ChatEmoji("pepe-hmmm", "pepe-hmmm.png", "pepe hmmm"),
    ChatEmoji("peepohappy", "peepohappy.png", "peepohappy"),
    ChatEmoji("kekw", "kekw.png", "KEKW"),
    ChatEmoji("pepe-yes", "pepe-yes.png", "pepe yes"),
    ChatEmoji("peepo-ban", "peepo-ban.png", "peepo ban"),
    ChatEmoji("teddiursa-sad", "teddiursa-sad.png", "teddiursa sad"),
    ChatEmoji("pepeok", "pepeok.png", "pepeok"),
    ChatEmoji("chikorita-shock", "chikorita-shock.png", "chikorita shock"),
    ChatEmoji("boohoo", "boohoo.png", "boohoo"),
    ChatEmoji("verycat", "verycat.gif", "verycat"),
    ChatEmoji("chikorita-sad", "chikorita-sad.png", "chikorita sad"),
    ChatEmoji("eevee-crying", "eevee-crying.png", "eevee crying"),
    ChatEmoji("smile", "smile.png", "smile"),
    ChatEmoji("pepe-pleaseshutup", "pepe-pleaseshutup.png", "pepe pleaseshutup"),
    ChatEmoji("pepecringe", "pepecringe.png", "pepecringe"),
    ChatEmoji("pain", "pain.gif", "pain"),
    ChatEmoji("teddiursa-puzzled", "teddiursa-puzzled.png", "teddiursa puzzled"),
    ChatEmoji("monkas", "monkas.png", "monkaS"),
    ChatEmoji("pepehands", "pepehands.png", "PepeHands"),
    ChatEmoji("pepeok2", "pepeok2.png", "pepeOK"),
    ChatEmoji("spongebob-pepe", "spongebob-pepe.png", "spongebob pepe"),
    ChatEmoji("wokepepe", "wokepepe.png", "WokePepe")
)

/**
 * If two entries ever shared a slug, associateBy would keep the later one, and the earlier could
 * not be reached by its token.
 */
val ChatEmojisBySlug: Map<String, ChatEmoji> = ChatEmojis.associateBy { it.slug }

/**
 * Entries must equal ChatEmojis slugs exactly to be filtered out; a slug absent from the catalogue
 * simply matches nothing.
 */
private val PokemonEmoteSlugs = setOf(
    "eevee-happy",
    "eevee-angry",
    "eevee-sad",
    "eevee-shock",
    "eevee-crying",
    "mudkip-crying",
    "mudkip-happy",
    "mudkip-sad",
    "chikorita-happy",
    "chikorita-shock",
    "chikorita-sad",
    "teddiursa-happy",
    "teddiursa-sad",
    "teddiursa-puzzled",
    "jigglin"
)

// All emotes except the Pokemon pack.
val OcioChatEmojis: List<ChatEmoji> = ChatEmojis.filterNot { it.slug in PokemonEmoteSlugs }

/**
 * Group 1 captures the slug: 2 to 40 lowercase letters, digits or hyphens between colons. So
 * ':kekw:' yields 'kekw', while ':KEKW:' or ':a:' never match.
 */
val EmoteTokenRegex = Regex(":([a-z0-9-]{2,40}):")

/**
 * Two passes run in order. First, each PokemonTokenRegex match whose first group parses as an Int
 * found in PokemonById becomes that entry's name. Then each emote token becomes its display name.
 * Any match without a lookup hit stays verbatim. For example, 'ok :kekw: :nope:' becomes 'ok KEKW
 * :nope:'.
 */
fun emojiPreview(text: String): String = text
    .replace(PokemonTokenRegex) { m -> m.groupValues[1].toIntOrNull()?.let { PokemonById[it]?.name } ?: m.value }
    .replace(EmoteTokenRegex) { m -> ChatEmojisBySlug[m.groupValues[1]]?.name ?: m.value }
