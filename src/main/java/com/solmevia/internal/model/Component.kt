/*
 * Exposes a named component's size, placement ranges and variants by delegating to a
 * ComponentData. The public constructor parses JSON into new data, while alias reuses another
 * component's data under a new name.
 */
package com.solmevia.internal.model

import com.solmevia.internal.prng.Range
import kotlinx.serialization.json.JsonObject

internal class Component private constructor(
    val name: String,
    val extendsName: String?,
    private val data: ComponentData,
) {
    constructor(name: String, data: JsonObject) : this(name, null, ComponentData(data))

    /**
     * A plain component has a null extendsName, so this returns its own name; an alias returns the
     * name it extends.
     */
    val sourceName: String
        get() = extendsName ?: name

    val width: Double
        get() = data.width

    val height: Double
        get() = data.height

    /**
     * A missing probability defaults to 100.0.
     */
    val probability: Double
        get() = data.probability ?: 100.0

    val rotate: Range?
        get() = data.rotate

    val scale: Range?
        get() = data.scale

    val translate: ComponentTranslate
        get() = data.translate

    val variants: Map<String, ComponentVariant>
        get() = data.variants

    companion object {
        fun alias(name: String, extendsName: String, source: Component): Component {
            // Passes the same data object, so the alias reports identical sizes, ranges and
            // variants.
            return Component(name, extendsName, source.data)
        }
    }
}
