/*
 * Reads a color rule from JSON: a required list of value strings, an optional list of excluded
 * strings and an optional contrastTo string.
 */
package com.solmevia.internal.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal class ColorDefinition(private val data: JsonObject) {
    val values: List<String> by lazy {
        data.getValue("values").jsonArray.map { it.jsonPrimitive.content }
    }

    val notEqualTo: List<String> by lazy {
        // A missing notEqualTo key yields an empty list rather than null.
        data["notEqualTo"]
            ?.jsonArray
            ?.map { it.jsonPrimitive.content }
            ?: emptyList()
    }

    /**
     * Gives null when the key is absent or holds JSON null.
     */
    val contrastTo: String?
        get() = data["contrastTo"]?.jsonPrimitive?.contentOrNull
}
