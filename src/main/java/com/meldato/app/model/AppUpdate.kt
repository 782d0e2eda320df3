package com.meldato.app.model

/** Información de una versión publicada de la app. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String = "",
    val size: Long = 0L,
    val sha256: String = ""
)
