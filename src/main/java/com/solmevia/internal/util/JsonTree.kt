package com.solmevia.internal.util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object JsonTree {
    /**
     * A deep copy that keeps key order. Primitives are immutable, so they are shared.
     */
    fun copyObject(source: JsonObject): JsonObject =
        JsonObject(source.mapValuesTo(LinkedHashMap()) { (_, value) -> copy(value) })

    private fun copy(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> copyObject(element)
        is JsonArray -> JsonArray(element.map(::copy))
        else -> element
    }
}
