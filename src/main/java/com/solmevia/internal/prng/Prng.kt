package com.solmevia.internal.prng

import com.solmevia.internal.util.NumberFormatter
import kotlin.math.floor

/**
 * Seeded PRNG context.
 *
 * Algorithm:
 * 1. key = seed + ":" + name (JS string concat)
 * 2. hash = fnv1a(key) → UInt32
 * 3. rng = Mulberry32(hash)
 * 4. random() = rng.next() / 2^32
 *
 * Method calls with the same key always return the same result.
 */
public class Prng(private val seed: String) {

    // ---- Internal ----

    /**
     * Returns a uniform float in [0, 1) for the given [key].
     * The Mulberry32 instance is freshly seeded from fnv1a(seed + ":" + key)
     * on every call, so the same key always yields the same value.
     */
    public fun getValue(key: String): Double {
        // Seed and key are joined with ":", so seed "a" with key "b:c" and seed "a:b" with key "c"
        // give the same value.
        val fullKey = "$seed:$key"
        val keyHash = Fnv1a.hash(fullKey)
        val rng = Mulberry32(keyHash)
        return rng.nextFloat()
    }

    // ---- Public collection API ----

    /**
     * Pick one random item from [items] using [key].
     *
     * @return the chosen item, or null if [items] is empty
     */
    public fun <T : Any> pick(key: String, items: List<T>): T? {
        if (items.isEmpty()) return null

        // Single-item short-circuit
        if (items.size == 1) return items[0]

        // Deduplicate by javascript-string representation, preserving order of first occurrence
        val seen = mutableSetOf<String>()
        // Keeps the first item for each string form; items with equal strings count as one.
        val deduped = items.filter { seen.add(it.javascriptString()) }

        // Second single-item check after deduplication
        if (deduped.size == 1) return deduped[0]

        // Sort by string representation
        val sorted = deduped.sortedBy { it.javascriptString() }

        val value = getValue(key)
        // value is below 1, so index stays within 0..size-1; 0.7 with 3 items gives floor(2.1) =
        // 2.
        val index = floor(value * sorted.size).toInt()
        return sorted[index]
    }

    /**
     * Pick one random key from [weights] using weighted probability.
     *
     * @return the chosen key, or null if [weights] is empty
     */
    public fun weightedPick(key: String, weights: Map<String, Double>): String? {
        if (weights.isEmpty()) return null

        // Sorted so the map's iteration order cannot change the result.
        val keys = weights.keys.sorted()

        if (keys.size == 1) return keys[0]

        val total = keys.sumOf { weights.getValue(it) }

        // If all weights are zero → uniform pick among keys
        if (total == 0.0) return pick(key, keys)

        val value = getValue(key) * total
        var sum = 0.0
        for (k in keys) {
            sum += weights.getValue(k)
            // With weights a=1 and b=3, total is 4; value 2.0 passes a (sum 1) and returns b (sum
            // 4).
            if (value < sum) return k
        }

        // Floating-point fallback: last key
        return keys.last()
    }

    /**
     * Pick a boolean based on likelihood percentage.
     * Returns true when `getValue(key) * 100 < likelihood`.
     */
    public fun bool(key: String, likelihood: Double = 50.0): Boolean {
        return getValue(key) * 100.0 < likelihood
    }

    /**
     * Pick a random float in range [min, max] with optional step.
     */
    public fun float(key: String, range: Range): Double {
        val min = minOf(range.min, range.max)
        val max = maxOf(range.min, range.max)
        val step = range.step ?: 0.0

        val value: Double = if (step > 0.0) {
            // Counts grid points including both ends: 0..1 with step 0.25 gives 5 steps and
            // results from 0 to 1.0.
            val steps = floor((max - min) / step) + 1.0
            floor(getValue(key) * steps) * step
        } else {
            getValue(key) * (max - min)
        }

        val result = min + value
        return NumberFormatter.roundHalfUp(result * 10000.0) / 10000.0
    }

    /**
     * Pick a random integer in range [min, max] inclusive.
     */
    public fun integer(key: String, range: Range): Int {
        val min = minOf(range.min, range.max)
        val max = maxOf(range.min, range.max)
        // Range 2..4 gives 3 buckets, so floor(v * 3) + 2 is 2, 3 or 4.
        return (floor(getValue(key) * (max - min + 1.0)) + min).toInt()
    }

    /**
     * Shuffle [items] deterministically using [key].
     *
     * Fisher-Yates algorithm:
     *   for i from size-1 down to 1:
     *     j = floor(nextFloat() * (i+1))
     *     swap items[i], items[j]
     */
    public fun <T : Any> shuffle(key: String, items: List<T>): List<T> {
        if (items.size <= 1) return items.toList()

        // Deduplicate and sort by javascript-string (same as pick to guarantee stable input)
        val seen = mutableSetOf<String>()
        // Duplicates are dropped, so the result can be shorter than the input.
        val deduped = items.filter { seen.add(it.javascriptString()) }
        val sorted = deduped.sortedBy { it.javascriptString() }.toMutableList()

        val fullKey = "$seed:$key"
        val keyHash = Fnv1a.hash(fullKey)
        val rng = Mulberry32(keyHash)

        for (i in sorted.size - 1 downTo 1) {
            val j = floor(rng.nextFloat() * (i + 1)).toInt()
            val tmp = sorted[i]
            sorted[i] = sorted[j]
            sorted[j] = tmp
        }

        return sorted
    }

    // ---- Extension helper for javascript string conversion ----

    /**
     * Returns a JavaScript-compatible string representation of the value.
     * Numeric values use NumberFormatter.javascriptString(); others use toString().
     */
    private fun Any.javascriptString(): String {
        return when (this) {
            is Number -> NumberFormatter.javascriptString(this)
            else -> this.toString()
        }
    }
}
