/*
 * Holds a validated JSON avatar style definition and exposes typed, lazily built views of it. Text
 * enters through parse, which rejects malformed JSON and non-object roots. The constructor then
 * checks structure and, after that, alias references, and throws StyleValidationError listing
 * every problem found in that pass. The meta, canvas, components and colors views are built on
 * first read and rely on those checks having passed.
 */
package com.solmevia

import com.solmevia.error.StyleValidationError
import com.solmevia.error.ValidationErrorDetail
import com.solmevia.internal.model.Canvas
import com.solmevia.internal.model.ColorDefinition
import com.solmevia.internal.model.Component
import com.solmevia.internal.model.Meta
import com.solmevia.internal.util.JsonTree

import kotlin.jvm.JvmStatic

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

public class Style {
    private val data: JsonObject

    public constructor(definition: JsonObject) {
        data = JsonTree.copyObject(definition)
        // Structure is checked before aliases, so validateAliases can assume well-formed
        // components. A failure in either step throws, and no Style is created.
        validateStructure(data)
        validateAliases(data)
    }

    public val id: String?
        get() = data["\$id"]?.jsonPrimitive?.contentOrNull

    public val schema: String?
        get() = data["\$schema"]?.jsonPrimitive?.contentOrNull

    public val comment: String?
        get() = data["\$comment"]?.jsonPrimitive?.contentOrNull

    internal val meta: Meta by lazy {
        Meta(data["meta"]?.jsonObject ?: JsonObject(emptyMap()))
    }

    internal val canvas: Canvas by lazy {
        // getValue cannot miss here, because validateStructure requires canvas to be an object.
        Canvas(data.getValue("canvas").jsonObject)
    }

    internal val components: Map<String, Component> by lazy { buildComponents() }

    internal val colors: Map<String, ColorDefinition> by lazy {
        val colors = (data["colors"] as? JsonObject) ?: JsonObject(emptyMap())
        // Each color entry passed validateColors as an object, so jsonObject does not throw.
        colors.mapValues { (_, value) -> ColorDefinition(value.jsonObject) }
    }

    public fun attributes(): JsonObject {
        return JsonTree.copyObject((data["attributes"] as? JsonObject) ?: JsonObject(emptyMap()))
    }

    public fun definition(): JsonObject = JsonTree.copyObject(data)

    /**
     * Builds in two passes so every alias can find its target: plain components first, then
     * aliases, each in definition order.
     */
    private fun buildComponents(): Map<String, Component> {
        val components = LinkedHashMap<String, Component>()
        val raw = (data["components"] as? JsonObject) ?: JsonObject(emptyMap())
        for ((name, value) in raw) {
            val definition = value.jsonObject
            if (!definition.containsKey("extends")) {
                components[name] = Component(name, definition)
            }
        }
        for ((name, value) in raw) {
            val target = value.jsonObject["extends"]?.jsonPrimitive?.contentOrNull
            if (target != null) {
                // Safe because validateAliases proved the target exists and is not an alias, so
                // pass one added it; for example, b extends a gives Component.alias("b", "a",
                // component a).
                components[name] = Component.alias(name, target, components.getValue(target))
            }
        }
        return components.toMap()
    }

    public companion object {
        /**
         * Strict parsing: non-standard syntax such as unquoted keys or strings fails with
         * SerializationException.
         */
        private val parser = Json {
            isLenient = false
            allowSpecialFloatingPointValues = false
        }

        @JvmStatic
        public fun parse(definition: String): Style {
            val root = try {
                parser.parseToJsonElement(definition)
            } catch (error: SerializationException) {
                throw StyleValidationError(
                    listOf(ValidationErrorDetail(message = error.message ?: "is not valid JSON")),
                )
            }
            // Valid JSON that is not an object, such as [1] or 42, is rejected before any
            // structural check.
            if (root !is JsonObject) {
                throw StyleValidationError(listOf(ValidationErrorDetail(message = "must be a JSON object")))
            }
            return Style(root)
        }

        /**
         * Collects every problem instead of stopping at the first one, so a missing canvas and a
         * bad colors entry are both reported. Width and height are required, because a missing
         * value also fails the finite-number check.
         */
        private fun validateStructure(definition: JsonObject) {
            val errors = mutableListOf<ValidationErrorDetail>()
            val canvas = (definition["canvas"] as? JsonObject)
            if (canvas == null) {
                errors += error("/canvas", "must be an object")
            } else {
                validateFiniteNumber(canvas["width"], "/canvas/width", errors)
                validateFiniteNumber(canvas["height"], "/canvas/height", errors)
                if (canvas["elements"] !is JsonArray) errors += error("/canvas/elements", "must be an array")
            }
            validateOptionalObject(definition, "meta", errors)
            validateOptionalObject(definition, "attributes", errors)
            validateComponents(definition["components"], errors)
            validateColors(definition["colors"], errors)
            if (errors.isNotEmpty()) throw StyleValidationError(errors)
        }

        private fun validateOptionalObject(
            definition: JsonObject,
            name: String,
            errors: MutableList<ValidationErrorDetail>,
        ) {
            val value = definition[name]
            if (value != null && value !is JsonObject) errors += error("/$name", "must be an object")
        }

        private fun validateComponents(
            value: JsonElement?,
            errors: MutableList<ValidationErrorDetail>,
        ) {
            if (value == null) return
            if (value !is JsonObject) {
                errors += error("/components", "must be an object")
                return
            }
            for ((name, definition) in value) {
                val path = "/components/${pointerSegment(name)}"
                if (definition !is JsonObject) {
                    errors += error(path, "must be an object")
                    continue
                }
                // An alias needs only a string extends; its width, height and variants are not
                // checked, and whether its target exists is left to validateAliases.
                if (definition.containsKey("extends")) {
                    // A JSON null or a number under extends fails here, because isString is false
                    // for both.
                    if (definition["extends"] !is JsonPrimitive || !definition["extends"]!!.jsonPrimitive.isString) {
                        errors += error("$path/extends", "must be a string")
                    }
                    continue
                }
                validateFiniteNumber(definition["width"], "$path/width", errors)
                validateFiniteNumber(definition["height"], "$path/height", errors)
                if (definition["variants"] !is JsonObject) errors += error("$path/variants", "must be an object")
            }
        }

        private fun validateColors(
            value: JsonElement?,
            errors: MutableList<ValidationErrorDetail>,
        ) {
            if (value == null) return
            if (value !is JsonObject) {
                errors += error("/colors", "must be an object")
                return
            }
            for ((name, definition) in value) {
                val path = "/colors/${pointerSegment(name)}"
                if (definition !is JsonObject) {
                    errors += error(path, "must be an object")
                    continue
                }
                if (definition["values"] !is JsonArray) errors += error("$path/values", "must be an array")
            }
        }

        private fun validateFiniteNumber(
            value: JsonElement?,
            path: String,
            errors: MutableList<ValidationErrorDetail>,
        ) {
            // Missing values, non-primitives, non-numeric text and NaN or infinite numbers all
            // produce an error.
            val number = (value as? JsonPrimitive)?.doubleOrNull
            if (number == null || !number.isFinite()) errors += error(path, "must be a finite number")
        }

        /**
         * Reached only after validateStructure passed. An alias must point at an existing plain
         * component: a target that does not exist is reported as unknown, while "a extends a" or
         * "b extends c", where c is itself an alias, is rejected as a chain.
         */
        private fun validateAliases(definition: JsonObject) {
            val components = definition["components"] as? JsonObject ?: return
            val errors = mutableListOf<ValidationErrorDetail>()
            for ((name, value) in components) {
                val component = value as? JsonObject ?: continue
                val target = component["extends"]?.jsonPrimitive?.contentOrNull ?: continue
                val targetDefinition = components[target] as? JsonObject
                val path = "/components/${pointerSegment(name)}/extends"
                if (targetDefinition == null) {
                    errors += error(path, "references unknown component \"$target\"")
                } else if (targetDefinition.containsKey("extends")) {
                    errors += error(path, "references alias \"$target\" — alias chains are not allowed")
                }
            }
            // Thrown separately from structural errors, so a definition with both kinds reports
            // only the structural ones.
            if (errors.isNotEmpty()) throw StyleValidationError(errors)
        }

        private fun error(path: String, message: String): ValidationErrorDetail =
            ValidationErrorDetail(path, message)

        /**
         * Escapes a key for a JSON Pointer path. "~" is replaced before "/", so the "~1" written
         * for a slash is not turned into "~01"; for example, a/b~c becomes a~1b~0c.
         */
        private fun pointerSegment(value: String): String =
            value.replace("~", "~0").replace("/", "~1")
    }
}
