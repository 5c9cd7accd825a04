/*
 * Signals a cycle of color references, listing the chain joined by arrows.
 */
package com.solmevia.error

class CircularColorReferenceError(
    chain: List<String>,
) : IllegalStateException("Circular color reference: " + chain.joinToString(" → ")) {
    val chain: List<String> = chain.toList()
}
