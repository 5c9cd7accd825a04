/*
 * Wraps a parsed JSON object as a canvas, rereading width and height on each access and turning
 * its elements array into ElementNode wrappers.
 */
package com.solmevia.internal.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class Canvas(private val data: JsonObject) {
    val width: Double
        get() = data.getValue("width").jsonPrimitive.double

    val height: Double
        get() = data.getValue("height").jsonPrimitive.double

    /**
     * Built once on first read; getValue throws if the elements key is absent.
     */
    val elements by lazy {
        data.getValue("elements").jsonArray.map { elementData ->
            ElementNode(elementData.jsonObject)
        }
    }
}
