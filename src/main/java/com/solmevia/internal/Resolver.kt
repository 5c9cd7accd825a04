/*
 * Resolves a style's random choices from one Prng created with the seed: component visibility and
 * variant, transforms and colours. Each result is recorded in an ordered decisions map, and
 * resolved() returns a copy of it. Colour groups are memoised in colors. resolving is the stack of
 * groups currently being computed, so a cycle through contrastTo or notEqualTo throws
 * CircularColorReferenceError instead of recursing forever. A group that refers to another group
 * resolves that group first, through the same cache.
 */
package com.solmevia.internal

import com.solmevia.Style
import com.solmevia.error.CircularColorReferenceError
import com.solmevia.internal.prng.Prng
import kotlin.math.pow

/**
 * Takes every random decision of one avatar from a single Prng seeded with the seed option. Each
 * decision is keyed by its own name, so the results do not depend on the order of the calls.
 */
internal class Resolver(
    private val style: Style,
    private val options: Options,
) {
    private val prng = Prng(seed())
    /**
     * The map keeps insertion order, so resolved() lists decisions in the order they were first
     * made. A repeated key keeps its first position but takes the latest value.
     */
    private val decisions = linkedMapOf<String, Any?>()
    private val colors = mutableMapOf<String, List<String>>()
    private val resolving = mutableListOf<String>()

    fun seed(): String = options.seed() ?: ""

    fun size(): Int? = options.size()

    /** Resolves every declared colour group, so a circular reference fails before any output. */
    fun validateSupportedStyle() {
        style.colors.keys.forEach(::color)
    }

    /** The chosen variant, or null when the component is hidden or has no variants. */
    fun variant(componentName: String): String? {
        val component = style.components[componentName] ?: return null
        // The visibility draw comes first. A hidden component records null and never draws a
        // variant.
        val visible = prng.bool("${componentName}Probability", component.probability)
        val variant = if (visible) {
            val weights = component.variants.mapValues { (_, componentVariant) -> componentVariant.weight }
            prng.weightedPick("${componentName}Variant", weights)
        } else {
            null
        }
        // The decision is recorded even when null, so hidden components still appear in
        // resolved().
        decisions["${componentName}Variant"] = variant
        return variant
    }

    fun componentTransform(componentName: String): ComponentTransform {
        // Unlike variant(), an unknown component here throws an IllegalArgumentException instead
        // of returning null.
        val component = requireNotNull(style.components[componentName]) {
            "Style references unknown component \"$componentName\""
        }
        // A property is drawn only when the style sets it. Otherwise rotate and both translates
        // default to 0.0 and scale to 1.0, with no draw.
        val transform = ComponentTransform(
            rotate = component.rotate?.let { prng.float("${componentName}Rotate", it) } ?: 0.0,
            translateX = component.translate.x?.let { prng.float("${componentName}TranslateX", it) } ?: 0.0,
            translateY = component.translate.y?.let { prng.float("${componentName}TranslateY", it) } ?: 0.0,
            scale = component.scale?.let { prng.float("${componentName}Scale", it) } ?: 1.0,
        )
        decisions["${componentName}Rotate"] = transform.rotate
        decisions["${componentName}TranslateX"] = transform.translateX
        decisions["${componentName}TranslateY"] = transform.translateY
        decisions["${componentName}Scale"] = transform.scale
        return transform
    }

    fun colorFill(group: String): String {
        // The fill is solid for every group.
        decisions["${group}ColorFill"] = SOLID
        return SOLID
    }

    /** The chosen colour of the group as a one-item list; empty for an undeclared group. */
    fun color(group: String): List<String> {
        // A cache hit returns the earlier choice, so a group referenced by several others is
        // resolved once.
        colors[group]?.let { return it }
        // A group already on the stack means a cycle. The error carries the path plus the repeated
        // group: a→b→a reports [a, b, a].
        if (group in resolving) throw CircularColorReferenceError(resolving + group)
        resolving += group
        try {
            val definition = style.colors[group]
            // An undeclared group has no candidates and resolves to an empty list.
            val candidates = definition?.values.orEmpty().map(::normalize)
            val contrastTo = definition?.contrastTo
            val ordered = if (contrastTo != null) {
                val reference = color(contrastTo).firstOrNull()
                // With a contrast reference the order involves no draw: candidates are sorted by
                // descending contrast, so the highest-contrast colour comes first. When the
                // reference group is empty, the declared order is kept.
                if (reference == null) candidates else candidates.sortedByDescending { contrastRatio(it, reference) }
            } else {
                prng.shuffle("${group}Color", candidates)
            }
            // Only the first seven characters (#rrggbb) are compared, so an alpha suffix does not
            // make two colours differ. If the filter removes every candidate, ifEmpty falls back
            // to the unfiltered list.
            val excluded = definition?.notEqualTo.orEmpty().mapNotNull { color(it).firstOrNull()?.take(7) }
            val filtered = ordered.filter { it.take(7) !in excluded }.ifEmpty { ordered }
            val chosen = filtered.take(1)
            colors[group] = chosen
            decisions["${group}Color"] = chosen
            return chosen
        } finally {
            // The finally block pops the group even when a nested call throws, keeping the stack
            // in step.
            resolving.removeAt(resolving.lastIndex)
        }
    }

    fun resolved(): Map<String, Any?> = LinkedHashMap(decisions)

    private fun normalize(value: String): String {
        val hex = value.lowercase().removePrefix("#")
        // Three- or four-digit shorthand doubles each digit, so "#AbC" becomes "#aabbcc".
        val expanded = if (hex.length == 3 || hex.length == 4) hex.map { "$it$it" }.joinToString("") else hex
        return "#$expanded"
    }

    private fun contrastRatio(first: String, second: String): Double {
        val a = luminance(first)
        val b = luminance(second)
        // The ratio ranges from 1 to 21. Black against white gives (1 + 0.05) / (0 + 0.05) = 21.
        return (maxOf(a, b) + 0.05) / (minOf(a, b) + 0.05)
    }

    private fun luminance(color: String): Double {
        val (red, green, blue) = (0 until 3).map { index ->
            val channel = color.substring(1 + index * 2, 3 + index * 2).toInt(16) / 255.0
            // Each channel is read from two hex digits at offsets 1, 3 and 5 and linearised as
            // sRGB before weighting.
            if (channel <= 0.03928) channel / 12.92 else ((channel + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue
    }

    private companion object {
        const val SOLID = "solid"
    }
}
