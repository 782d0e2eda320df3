package com.meldato.app.model

/** Evento en vivo; para un zumbido, text lleva el id del mensaje. */
data class UiEvent(val type: Type, val chatId: String?, val text: String?) {
    enum class Type { Nudge, SignedIn, Info, Error }
}
