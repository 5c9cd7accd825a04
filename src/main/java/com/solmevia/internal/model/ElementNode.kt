package com.solmevia.internal.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lazy-parsed wrapper for element nodes from variant definitions.
 * Parses [children] on first access via `by lazy`, not at construction time.
 */
class ElementNode internal constructor(private val data: JsonObject) {

    /**
     * Not cached. A missing "type" throws NoSuchElementException on each read.
     */
    val type: String get() = data.getValue("type").jsonPrimitive.content

    /**
     * A JSON null name reads as null, like an absent one.
     */
    val name: String? get() = data["name"]?.jsonPrimitive?.contentOrNull

    val value: JsonElement? get() = data["value"]

    val attributes: JsonObject? get() = data["attributes"] as? JsonObject

    val children: List<ElementNode> by lazy {
        // Absent "children" gives an empty list. A non-array value throws on first access.
        data["children"]?.jsonArray?.map { ElementNode(it.jsonObject) } ?: emptyList()
    }
}
