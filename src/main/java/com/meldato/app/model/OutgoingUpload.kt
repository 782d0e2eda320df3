package com.meldato.app.model

/** Archivo que se está subiendo al chat. */
data class OutgoingUpload(
    val id: String,
    val chatId: String,
    val label: String,
    val previewUri: String? = null,
    val isImage: Boolean = false,
)
