/*
 * Converts optional min/max/step JSON objects into Range values, here for the x and y offsets of a
 * translate block.
 */
package com.solmevia.internal.model

import com.solmevia.internal.prng.Range
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class ComponentTranslate(data: JsonObject) {
    val x: Range? = rangeFromDefinition(data["x"])
    val y: Range? = rangeFromDefinition(data["y"])
}

internal fun rangeFromDefinition(value: JsonElement?): Range? {
    // An absent definition means no range at all, not a zero-width one.
    if (value == null) return null
    val data = value.jsonObject
    return Range(
        min = data.getValue("min").jsonPrimitive.double,
        max = data.getValue("max").jsonPrimitive.double,
        step = data["step"]?.jsonPrimitive?.double
    )
}
