package com.meldato.app.model

import kotlinx.serialization.Serializable

/**
 * Serializable enum listing the seven kinds a message can have.
 */
@Serializable
enum class MessageKind { Text, Nudge, System, Image, File, Audio, Video }
