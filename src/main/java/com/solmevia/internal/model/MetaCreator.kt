/*
 * Reads optional creator name and url strings, returning null when a key is missing or holds JSON
 * null.
 */
package com.solmevia.internal.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class MetaCreator(private val data: JsonObject) {
    val name: String? get() = data["name"]?.jsonPrimitive?.contentOrNull
    val url: String? get() = data["url"]?.jsonPrimitive?.contentOrNull
}
