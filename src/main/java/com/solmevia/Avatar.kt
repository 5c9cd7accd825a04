/*
 * Renders an avatar once, at construction: a Resolver combines the style with the options, a
 * Renderer turns both into SVG text, and the resolved option values are kept. The stored SVG backs
 * the data URI, JSON and string forms.
 */
package com.solmevia

import com.solmevia.internal.Options
import com.solmevia.internal.Renderer
import com.solmevia.internal.Resolver
import com.solmevia.internal.util.DataUri

public class Avatar @JvmOverloads public constructor(
    style: Style,
    options: Map<String, Any?> = emptyMap(),
) {
    public val svg: String
    private val resolved: Map<String, Any?>

    init {
        val resolver = Resolver(style, Options(options))
        svg = Renderer(style, resolver).render()
        resolved = resolver.resolved()
    }

    public val resolvedOptions: Map<String, Any?>
        get() = copyMap(resolved)

    public fun toDataUri(): String = DataUri.fromSvg(svg)

    public fun toJson(): Map<String, Any?> = linkedMapOf(
        "svg" to svg,
        "options" to resolvedOptions,
    )

    override fun toString(): String = svg

    private fun copyMap(source: Map<String, Any?>): Map<String, Any?> =
        source.mapValues { (_, value) -> copyValue(value) }

    /**
     * Lists and maps are rebuilt recursively, so each resolvedOptions read gets new containers;
     * other values pass through unchanged.
     */
    private fun copyValue(value: Any?): Any? = when (value) {
        is List<*> -> value.map { copyValue(it) }
        is Map<*, *> -> value.mapValues { (_, nested) -> copyValue(nested) }
        else -> value
    }
}
