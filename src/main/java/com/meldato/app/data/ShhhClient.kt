package com.meldato.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A missing key, JSON null, text or a fractional number all yield 0L.
 */
fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull
    ?: this[key]?.jsonPrimitive?.intOrNull?.toLong() ?: 0L
