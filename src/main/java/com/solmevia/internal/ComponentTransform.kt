/*
 * Holds rotation, translation and scale values for a component as read-only data.
 */
package com.solmevia.internal

internal data class ComponentTransform(
    val rotate: Double,
    val translateX: Double,
    val translateY: Double,
    val scale: Double,
)
