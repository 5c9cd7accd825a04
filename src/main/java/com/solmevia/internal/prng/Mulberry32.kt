package com.solmevia.internal.prng

/**
 * Mulberry32 PRNG.
 *
 * Every arithmetic step uses JS-compatible int32 math.
 */
internal class Mulberry32(seed: Long) {

    // State is a mutable Int (JS int32 semantics).
    private var currentState: Int = seed.toInt()

    /**
     * Advance the PRNG and return an unsigned 32-bit value.
     */
    fun next(): Long {
        // state += 0x6D2B79F5   (JS int32 addition)
        currentState += INCREMENT
        val t = currentState

        // r = Math.imul(t ^ (t >>> 15), t | 1)
        val r = (t xor (t ushr 15)) imul (t or 1)

        // s = r ^ (Math.imul(r ^ (r >>> 7), r | 61) + r)
        // The + r wraps on overflow, since Kotlin Int addition wraps like JS int32 addition.
        val s = r xor (((r xor (r ushr 7)) imul (r or 61)) + r)

        // Return s ^ (s >>> 14) as unsigned 32-bit → Kotlin Long in [0, 2^32-1]
        return (s xor (s ushr 14)).toUInt().toLong()
    }

    /**
     * Returns a random float in [0, 1).
     */
    fun nextFloat(): Double {
        // next() is at most 2^32 - 1, so dividing by 2^32 stays below 1.0; zero gives 0.0.
        return next() / UINT32_RANGE
    }

    /** Current internal int32 state. */
    fun state(): Int = currentState

    // ---- local helpers ----
    // 32-bit multiply (equivalent to JS Math.imul for int32)
    private infix fun Int.imul(other: Int): Int {
        // A product of two Ints always fits in a Long, so toInt() returns exactly its low 32 bits,
        // matching Math.imul.
        return (this.toLong() * other.toLong()).toInt()
    }
    // ---- companion object ----
    private companion object {
        private const val INCREMENT: Int = 0x6D2B79F5   // 1831565813
        private const val UINT32_RANGE: Double = 4294967296.0   // 2^32
    }
}
