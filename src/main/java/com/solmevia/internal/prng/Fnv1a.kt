package com.solmevia.internal.prng

/**
 * FNV-1a 32-bit hash.
 *
 * Algorithm:
 *   offsetBasis = 0x811C9DC5
 *   prime = 0x01000193
 *   For each char code: hash = (hash XOR code) * prime (mod 2^32)
 */
internal object Fnv1a {
    /**
     * The literal exceeds Int.MAX_VALUE, so it is a Long; toInt() keeps the same 32 bits as a
     * negative Int.
     */
    private val offsetBasis = 0x811C9DC5.toInt()
    private const val PRIME = 0x01000193

    /**
     * Compute FNV-1a hash of [input] string.
     * @return an unsigned UInt represented as a Long (0..2^32-1)
     */
    fun hash(input: String): Long {
        var hash = offsetBasis
        for (char in input) {
            // Char code (JS charCodeAt equivalent)
            val byte = char.code
            hash = hash xor byte
            // 32-bit overflow multiply (like JS Math.imul)
            hash = (hash.toLong() * PRIME).toInt()
        }
        // Convert to unsigned 32-bit
        return hash.toUInt().toLong()
    }

    /**
     * Convenience: returns lowercase hex string of the unsigned hash.
     */
    fun hex(input: String): String {
        // Padding keeps the width fixed at 8 digits; a hash of 0x1A gives "0000001a".
        return hash(input).toString(16).padStart(8, '0')
    }
}
