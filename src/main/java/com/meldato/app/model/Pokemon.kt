/*
 * Describes one Pokémon and derives its chat token and image path from its id.
 */
package com.meldato.app.model

data class Pokemon(
    val id: Int,
    val name: String,
    val aliases: List<String> = emptyList(),
) {
    /**
     * Id 25 gives :pk025: and pkmn/025.png.
     */
    val token: String get() = ":pk" + id.toString().padStart(3, '0') + ":"
    val assetPath: String get() = "pkmn/" + id.toString().padStart(3, '0') + ".png"
}
