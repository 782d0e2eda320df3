/*
 * Lists the user's presence states with Spanish display labels. Online, Busy and Away count as the
 * online group, while Invisible is grouped with Offline.
 */
package com.meldato.app.model

import kotlinx.serialization.Serializable

@Serializable
enum class Presence {
    Online,
    Busy,
    Away,
    Invisible,
    Offline;

    val label: String
        get() = when (this) {
            Online -> "En línea"
            Busy -> "Ocupado"
            Away -> "Ausente"
            Invisible -> "Aparecer desconectado"
            Offline -> "Desconectado"
        }

    val isOnlineGroup: Boolean get() = this == Online || this == Busy || this == Away
}
