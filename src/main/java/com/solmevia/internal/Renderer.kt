/*
 * Turns a Style and a Resolver into a single SVG document string. render first validates the
 * canvas tree and every component variant tree, then renders the background, the elements, a clip
 * group, the metadata and the root attributes. While rendering, shared markup such as component
 * variant groups, the clip path and style-supplied defs is gathered into definitions and emitted
 * once inside the root `<defs>`. Generated ids carry a seed hash, computed once and cached, so
 * they differ per source name and seed. The resolver supplies colors, fill kinds, chosen variants,
 * transforms, size and the seed.
 */
package com.solmevia.internal

import com.solmevia.Style
import com.solmevia.internal.model.Canvas
import com.solmevia.internal.model.Component
import com.solmevia.internal.model.ElementNode
import com.solmevia.internal.model.Meta
import com.solmevia.internal.prng.Fnv1a
import com.solmevia.internal.util.NumberFormatter
import com.solmevia.internal.util.Xml

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal class Renderer(
    private val style: Style,
    private val resolver: Resolver,
) {
    /**
     * Maps definition id to serialized markup, in insertion order, which becomes the order inside
     * `<defs>`; writing an existing id replaces its markup but keeps its original position.
     */
    private val definitions = linkedMapOf<String, String>()
    /**
     * Filled by the first seedHash call and reused after that.
     */
    private var cachedSeedHash: String? = null

    /**
     * The defs string is built only after the elements and the clip group are rendered, because
     * those steps add entries to definitions. The background goes first so it is drawn beneath
     * everything else.
     */
    fun render(): String {
        validateSupportedStyle()

        val canvas = style.canvas
        val background = renderBackground(canvas)
        val elements = background + renderElements(canvas.elements)
        val content = applyBorderRadius(elements, canvas)
        val metadata = renderMetadata(style.meta)
        val defs = "<$DEFS>${definitions.values.joinToString(separator = "")}</$DEFS>"
        val rootAttributes = rootAttributes(canvas).joinToString(separator = " ")
        return "<svg $rootAttributes>$GENERATOR_COMMENT$metadata$defs$content</svg>"
    }

    /**
     * Checks every variant of every component, not only the ones the resolver will choose, so an
     * unsupported construct throws for any seed.
     */
    private fun validateSupportedStyle() {
        resolver.validateSupportedStyle()
        validateElements(style.canvas.elements)
        style.components.values.forEach { component ->
            component.variants.values.forEach { variant ->
                validateElements(variant.elements)
            }
        }
    }

    /**
     * Recursive walk in which each node type also validates its attributes and children, so a bad
     * attribute deep inside a text or component node is still caught before rendering.
     */
    private fun validateElements(elements: List<ElementNode>) {
        for (element in elements) {
            when (element.type) {
                ELEMENT -> {
                    require(!element.name.isNullOrEmpty()) { "SVG element is missing its name" }
                    validateAttributes(element.attributes)
                    validateElements(element.children)
                }

                COMPONENT -> {
                    val componentName = element.name ?: throw IllegalArgumentException("Component reference is missing its name")
                    // A component reference is valid only if its name matches a key of
                    // style.components.
                    require(componentName in style.components) { "Style references unknown component \"$componentName\"" }
                    validateAttributes(element.attributes)
                    validateElements(element.children)
                }

                TEXT -> {
                    validateTextElement(element)
                    validateAttributes(element.attributes)
                    validateElements(element.children)
                }

                else -> throw IllegalArgumentException("Unknown style element type \"${element.type}\"")
            }
        }
    }

    private fun validateTextElement(element: ElementNode) {
        // A missing value is accepted and later renders as nothing; a number, boolean or object
        // value throws.
        val value = element.value ?: return
        if (value !is JsonPrimitive || !value.isString) {
            throw UnsupportedOperationException(
                "Only literal string text elements are supported by the Kotlin renderer",
            )
        }
    }

    /**
     * Applies the same shape rules as resolveAttributeValue but does not check a reference's name,
     * so a missing name only fails during rendering.
     */
    private fun validateAttributes(attributes: JsonObject?) {
        if (attributes == null) return

        for ((name, value) in attributes) {
            when (value) {
                is JsonNull -> throw IllegalArgumentException("SVG attribute \"$name\" cannot be null")
                is JsonPrimitive -> Unit
                !is JsonObject -> throw IllegalArgumentException("SVG attribute values must be primitive values or references")
                else -> when (val type = value[TYPE]?.let(::primitiveString)) {
                    COLOR -> Unit
                    VARIABLE -> throw UnsupportedOperationException(
                        "Style variables are not supported by the Kotlin renderer yet",
                    )
                    null -> throw IllegalArgumentException("SVG attribute reference is missing its type")
                    else -> throw IllegalArgumentException(
                        "Unknown SVG attribute reference type \"$type\"",
                    )
                }
            }
        }
    }

    /**
     * The output order is xmlns, viewBox, style attributes, aria-hidden, then width and height.
     * For example, a 100 by 100 canvas with size 64 gives viewBox="0 0 100 100" … width="64"
     * height="64".
     */
    private fun rootAttributes(canvas: Canvas): List<String> = buildList {
        add("""xmlns="http://www.w3.org/2000/svg"""")
        add("""viewBox="0 0 ${canvas.width.formatNumber()} ${canvas.height.formatNumber()}"""")
        // renderAttributes returns text with a leading space, so it is trimmed, and an empty
        // result is dropped to avoid a blank entry in the joined list.
        renderAttributes(style.attributes()).trimStart().takeIf(String::isNotEmpty)?.let(::add)
        add("""aria-hidden="true"""")
        // Without a size, no width or height attributes are written and only the viewBox defines
        // the coordinate system.
        resolver.size()?.let { size ->
            val value = size.toDouble().formatNumber()
            add("""width="$value"""")
            add("""height="$value"""")
        }
    }

    private fun applyBorderRadius(content: String, canvas: Canvas): String {
        // Clips the content to the canvas; the corner radius is always 0.
        val clipPathId = "clip-${seedHash()}"
        val width = canvas.width.formatNumber()
        val height = canvas.height.formatNumber()
        definitions[clipPathId] = """<clipPath id="$clipPathId"><rect width="$width" height="$height" rx="0" ry="0"/></clipPath>"""
        return """<g clip-path="url(#$clipPathId)">$content</g>"""
    }

    private fun renderBackground(canvas: Canvas): String {
        // An empty color list for the background means no background rectangle; otherwise its
        // first color becomes the fill, and the fill kind must be solid.
        if (resolver.color(BACKGROUND).isEmpty()) return ""
        val fill = resolveColorReference(BACKGROUND)
        return """<rect width="${canvas.width.formatNumber()}" height="${canvas.height.formatNumber()}" fill="${Xml.escape(fill)}"/>"""
    }

    private fun renderElements(elements: List<ElementNode>): String =
        elements.joinToString(separator = "") { element -> renderElement(element) }

    private fun renderElement(element: ElementNode): String = when (element.type) {
        ELEMENT -> renderSvgElement(element)
        COMPONENT -> renderComponentElement(element)
        TEXT -> renderTextElement(element)
        else -> throw IllegalArgumentException("Unknown style element type \"${element.type}\"")
    }

    private fun renderTextElement(element: ElementNode): String {
        // A null value yields an empty string, which collectStyleDefinitions treats as nothing to
        // store; string content is escaped and placed as character data inside its parent.
        val value = element.value ?: return ""
        if (value is JsonPrimitive && value.isString) {
            return Xml.escape(value.content)
        }
        throw UnsupportedOperationException("Only literal string text elements are supported by the Kotlin renderer")
    }

    private fun renderSvgElement(element: ElementNode): String {
        val name = element.name ?: throw IllegalArgumentException("SVG element is missing its name")
        require(name.isNotEmpty()) { "SVG element name cannot be empty" }

        // A style `defs` element is not written where it appears; its children are moved into the
        // shared definitions so the document keeps one `<defs>` block.
        if (name == DEFS) {
            collectStyleDefinitions(element.children)
            return ""
        }

        val attributes = renderAttributes(element.attributes)
        val content = renderElements(element.children)
        // Elements with no rendered children are self-closed, for example `<circle r="5"/>`.
        return if (content.isEmpty()) {
            "<$name$attributes/>"
        } else {
            "<$name$attributes>$content</$name>"
        }
    }

    private fun collectStyleDefinitions(children: List<ElementNode>) {
        // Serialize <defs> children through the ordinary renderer and store them
        // as shared definitions, keyed by their id or by their position.
        for (child in children) {
            val svg = renderElement(child)
            // Children that render to nothing are skipped, so they neither store an entry nor use
            // up a positional id.
            if (svg.isEmpty()) continue

            // A child without an id gets a key from the current map size; with two definitions
            // already stored, the key is "_2".
            val id = child.attributes
                ?.get(ID)
                ?.let(::primitiveString)
                ?: "_${definitions.size}"
            // Style definitions replace definitions with the same id.
            definitions[id] = svg
        }
    }

    private fun renderComponentElement(element: ElementNode): String {
        val componentName = element.name ?: throw IllegalArgumentException("Component reference is missing its name")
        // A null variant from the resolver hides the component: no `<use>` and no definition are
        // produced.
        val variantName = resolver.variant(componentName) ?: return ""
        val component = requireNotNull(style.components[componentName]) {
            "Style references unknown component \"$componentName\""
        }
        val variant = requireNotNull(component.variants[variantName]) {
            "Component \"$componentName\" has no variant \"$variantName\""
        }

        // For sourceName "eyes" and variant "happy" the id is "eyes-happy-" followed by the seed
        // hash. The variant is rendered only the first time, and later references to the same
        // variant reuse the stored group.
        val definitionId = "${component.sourceName}-$variantName-${seedHash()}"
        if (definitionId !in definitions) {
            val content = renderElements(variant.elements)
            definitions[definitionId] = """<g id="$definitionId">$content</g>"""
        }

        return buildString {
            append("<use")
            // The reference's own attributes, with any component transform merged in, go on the
            // `<use>` element, and the href is appended last.
            append(renderAttributes(mergeComponentAttributes(element.attributes, component)))
            append(""" href="#$definitionId"/>""")
        }
    }

    private fun mergeComponentAttributes(
        attributes: JsonObject?,
        component: Component,
    ): JsonObject? {
        val componentTransforms = buildComponentTransforms(component)
        // When the component has no transform, the original attributes object is returned
        // unchanged.
        if (componentTransforms.isEmpty()) return attributes

        val merged = linkedMapOf<String, JsonElement>()
        attributes?.forEach { (name, value) -> merged[name] = value }

        // Combine an explicit transform attribute with the component transforms
        // into one transform value.
        val userTransform = attributes?.get(TRANSFORM)
            ?.let(::primitiveString)
            ?.takeIf(String::isNotEmpty)
        // The user transform comes first, so in SVG the component transforms act on the content
        // before it. For example, "translate(5, 5)" plus a rotation gives "translate(5, 5)
        // rotate(10, 40, 30)".
        val transform = buildList {
            userTransform?.let(::add)
            addAll(componentTransforms)
        }.joinToString(separator = " ")
        merged[TRANSFORM] = JsonPrimitive(transform)
        return JsonObject(merged)
    }

    private fun buildComponentTransforms(component: Component): List<String> {
        // translateX and translateY are percentages of the component size, rotate is in degrees
        // around the center, and scale is a factor around the center.
        val transform = resolver.componentTransform(component.name)
        // An identity transform yields an empty list, so no transform attribute is added.
        if (
            transform.translateX == 0.0 &&
            transform.translateY == 0.0 &&
            transform.rotate == 0.0 &&
            transform.scale == 1.0
        ) {
            return emptyList()
        }

        val transforms = mutableListOf<String>()
        val halfWidth = component.width / 2.0
        val halfHeight = component.height / 2.0
        val centerX = halfWidth.formatNumber()
        val centerY = halfHeight.formatNumber()

        if (transform.translateX != 0.0 || transform.translateY != 0.0) {
            // For a component 80 wide, translateX 10 gives 10 / 100 * 80 = 8 units.
            val x = transform.translateX / 100.0 * component.width
            val y = transform.translateY / 100.0 * component.height
            transforms += "translate(${x.formatNumber()}, ${y.formatNumber()})"
        }

        if (transform.rotate != 0.0) {
            // The center is half the component size, so an 80 by 60 component rotates around (40,
            // 30).
            transforms += "rotate(${transform.rotate.formatNumber()}, $centerX, $centerY)"
        }

        if (transform.scale != 1.0) {
            val scaleOffsetX = (-halfWidth).formatNumber()
            val scaleOffsetY = (-halfHeight).formatNumber()
            // Shifting to the center, scaling, then shifting back keeps the center fixed; scale 2
            // on an 80 by 60 component gives translate(40, 30) scale(2) translate(-40, -30).
            transforms += "translate($centerX, $centerY) " +
                "scale(${transform.scale.formatNumber()}) " +
                "translate($scaleOffsetX, $scaleOffsetY)"
        }

        // The list order is translate, rotate, then scale, and the entries are joined with spaces
        // in mergeComponentAttributes.
        return transforms
    }

    /**
     * The result starts with a space so callers can append it directly after a tag name; a null or
     * empty object yields "". Every value is XML-escaped after being resolved.
     */
    private fun renderAttributes(attributes: JsonObject?): String {
        if (attributes.isNullOrEmpty()) return ""

        val rendered = buildList {
            for ((name, value) in attributes) {
                if (value is JsonNull) {
                    throw IllegalArgumentException("SVG attribute \"$name\" cannot be null")
                }
                val resolved = resolveAttributeValue(value)
                add("""$name="${Xml.escape(resolved)}"""")
            }
        }
        return " " + rendered.joinToString(separator = " ")
    }

    /**
     * Primitives become their literal text, while objects are references with a type and a name,
     * and only color references resolve.
     */
    private fun resolveAttributeValue(value: JsonElement): String = when (value) {
        is JsonPrimitive -> primitiveString(value)
        !is JsonObject -> throw IllegalArgumentException("SVG attribute values must be primitive values or references")
        else -> {
            val type = value[TYPE]?.let(::primitiveString)
                ?: throw IllegalArgumentException("SVG attribute reference is missing its type")
            val name = value[NAME]?.let(::primitiveString)
                ?: throw IllegalArgumentException("SVG attribute reference is missing its name")
            when (type) {
                COLOR -> resolveColorReference(name)
                VARIABLE -> throw UnsupportedOperationException(
                    "Style variables are not supported by the Kotlin renderer yet",
                )
                else -> throw IllegalArgumentException("Unknown SVG attribute reference type \"$type\"")
            }
        }
    }

    private fun primitiveString(element: JsonElement): String {
        val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("Expected a primitive JSON value")
        // contentOrNull is null for JsonNull; numbers and booleans give their literal text, for
        // example 1.5 gives "1.5".
        return primitive.contentOrNull ?: throw IllegalArgumentException("Expected a non-null primitive JSON value")
    }

    private fun resolveColorReference(name: String): String {
        val fill = resolver.colorFill(name)
        // Only solid fills are rendered; any other fill kind reported by the resolver throws.
        if (fill != SOLID) {
            throw UnsupportedOperationException(
                "Color fill \"$fill\" is not supported by the Kotlin renderer yet",
            )
        }
        // An empty color list resolves to "none", which SVG paints as nothing.
        return resolver.color(name).firstOrNull() ?: NONE
    }

    private fun renderMetadata(
        meta: Meta,
    ): String {
        val title = meta.source.name
        val creator = meta.creator.name
        val source = meta.source.url
        val license = meta.license.url
        val rights = licenseText(meta)

        // When there is nothing to state, no metadata element is written at all.
        if (
            title == null &&
            creator == null &&
            source == null &&
            license == null &&
            rights.isEmpty()
        ) {
            return ""
        }

        val description = buildString {
            title?.let { append("<dc:title>${Xml.escape(it)}</dc:title>") }
            creator?.let { append("<dc:creator>${Xml.escape(it)}</dc:creator>") }
            source?.let { append("""<dc:source xsi:type="dcterms:URI">${Xml.escape(it)}</dc:source>""") }
            license?.let { append("""<dcterms:license xsi:type="dcterms:URI">${Xml.escape(it)}</dcterms:license>""") }
            if (rights.isNotEmpty()) append("<dc:rights>${Xml.escape(rights)}</dc:rights>")
        }
        // The description uses the RDF, Dublin Core and XML Schema instance namespaces declared on
        // the metadata element.
        return """<metadata xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dcterms="http://purl.org/dc/terms/"><rdf:RDF><rdf:Description>$description</rdf:Description></rdf:RDF></metadata>"""
    }

    /**
     * Builds a one-line attribution. For example, source "Pixel", creator "Team" and license "CC
     * BY 4.0" with no URLs give: Remix of “Pixel” by “Team”, licensed under “CC BY 4.0”.
     */
    private fun licenseText(meta: Meta): String {
        val sourceName = meta.source.name
        val sourceUrl = meta.source.url
        val creator = meta.creator.name
        val licenseName = meta.license.name
        val licenseUrl = meta.license.url
        // URLs alone do not produce text; at least one of the source name, creator or license name
        // is required.
        if (sourceName == null && creator == null && licenseName == null) return ""

        val source = buildString {
            // Without a source name the sentence starts with the unquoted word "Design".
            if (sourceName != null) append('“').append(sourceName).append('”') else append("Design")
            if (sourceUrl != null) {
                append(" (")
                append(sourceUrl)
                append(')')
            }
        }

        return buildString {
            // The text is prefixed as a remix only when the license is not the MIT constant, the
            // creator differs from the DICEBEAR constant, and a source name exists.
            val isRemix = licenseName != MIT && creator != DICEBEAR && sourceName != null
            if (isRemix) append("Remix of ")
            append(source)
            append(" by ")
            append('“')
            append(creator ?: UNKNOWN)
            append('”')
            if (licenseName != null) {
                append(", licensed under ")
                append('“')
                append(licenseName)
                append('”')
                if (licenseUrl != null) {
                    append(" (")
                    append(licenseUrl)
                    append(')')
                }
            }
        }
    }

    /**
     * Hashes "sourceName:seed" with Fnv1a.hex, using an empty source name when it is missing; the
     * result is cached so all ids within one renderer share the same suffix.
     */
    private fun seedHash(): String =
        cachedSeedHash ?: Fnv1a.hex("${style.meta.source.name.orEmpty()}:${resolver.seed()}")
            .also { cachedSeedHash = it }

    /**
     * All numbers written into the SVG go through NumberFormatter, so the viewBox, sizes and
     * transforms are formatted the same way.
     */
    private fun Double.formatNumber(): String = NumberFormatter.format(this)

    /**
     * JSON keys, node and reference type names, and fixed output strings used in rendering.
     */
    private companion object {
        const val BACKGROUND = "background"
        const val COLOR = "color"
        const val COMPONENT = "component"
        const val DEFS = "defs"
        const val DICEBEAR = "DiceBear"
        const val ELEMENT = "element"
        const val GENERATOR_COMMENT = "<!-- Generated by DiceBear (https://www.solmevia.com) -->"
        const val ID = "id"
        const val MIT = "MIT"
        const val NAME = "name"
        const val NONE = "none"
        const val SOLID = "solid"
        const val TEXT = "text"
        const val TRANSFORM = "transform"
        const val TYPE = "type"
        const val UNKNOWN = "Unknown"
        const val VARIABLE = "variable"
    }
}
