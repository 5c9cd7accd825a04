/*
 * Parses a component's JSON definition: width and height are required, while probability, rotate
 * and scale may be absent, and translate and variants fall back to empty objects.
 */
package com.solmevia.internal.model

import com.solmevia.internal.prng.Range
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class ComponentData(raw: JsonObject) {
    /**
     * getValue throws when width is missing, so a bad definition fails at construction.
     */
    val width: Double = raw.getValue("width").jsonPrimitive.double

    val height: Double = raw.getValue("height").jsonPrimitive.double

    val probability: Double? = raw["probability"]?.jsonPrimitive?.double

    val rotate: Range? = rangeFromDefinition(raw["rotate"])

    val scale: Range? = rangeFromDefinition(raw["scale"])

    /**
     * An absent translate becomes an empty object, giving null x and y ranges.
     */
    val translate: ComponentTranslate = ComponentTranslate(raw["translate"]?.jsonObject
        ?: JsonObject(emptyMap()))

    /**
     * Parsed on first access; each variant value must be a JSON object or jsonObject throws.
     */
    val variants: Map<String, ComponentVariant> by lazy {
        val variantObject = raw["variants"]?.jsonObject ?: JsonObject(emptyMap())
        variantObject.map { (key, value) -> key to ComponentVariant(value.jsonObject) }.toMap()
    }
}
