package com.meldato.app.model

/** Última lectura de un chat. */
data class ChatRead(val lastId: Long = 0, val at: Long = 0)
