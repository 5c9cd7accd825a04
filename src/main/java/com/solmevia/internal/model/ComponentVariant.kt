package com.solmevia.internal.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lazy-parsed wrapper for component variants.
 * Parses `elements` on first access via `by lazy`, not at construction time.
 */
class ComponentVariant internal constructor(private val data: JsonObject) {

    /**
     * A missing "elements" key or a non-array value throws on first read, not at construction. The
     * lazy block then runs again on each later read.
     */
    val elements: List<ElementNode> by lazy {
        (data.getValue("elements") as JsonArray).map { ElementNode(it.jsonObject) }
    }

    /**
     * Read from the JSON on every access. An absent key weighs 1.0.
     */
    val weight: Double get() = data["weight"]?.jsonPrimitive?.double ?: 1.0

    val tags: List<String> by lazy {
        (data["tags"] as? JsonArray)?.mapNotNull { el ->
            el.jsonPrimitive.takeIf { it.isString }?.content
        } ?: emptyList()
    }

    /**
     * Check if this variant has a specific tag.
     * If [value] is null, matches any tag starting with "[category]:" or exactly "[category]".
     * If [value] is provided, matches exact "[category]:[value]".
     */
    fun hasTag(category: String, value: String? = null): Boolean {
        return if (value == null) {
            // The colon keeps category "color" from matching a tag like "colorful".
            tags.any { it == category || it.startsWith("$category:") }
        } else {
            tags.contains("$category:$value")
        }
    }
}
