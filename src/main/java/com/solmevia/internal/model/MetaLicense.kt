/*
 * Reads optional license name, url and text; each getter re-reads the JSON, giving null for a
 * missing key or JSON null.
 */
package com.solmevia.internal.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class MetaLicense(private val data: JsonObject) {
    val name: String? get() = data["name"]?.jsonPrimitive?.contentOrNull
    val url: String? get() = data["url"]?.jsonPrimitive?.contentOrNull
    val text: String? get() = data["text"]?.jsonPrimitive?.contentOrNull
}
