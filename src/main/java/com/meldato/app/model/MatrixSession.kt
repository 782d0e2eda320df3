package com.meldato.app.model

import kotlinx.serialization.Serializable

/** Login info for a Matrix account. */
@Serializable
data class MatrixSession(
    val homeserver: String,
    val userId: String,
    val accessToken: String,
    val deviceId: String,
    val nextBatch: String? = null,
)
