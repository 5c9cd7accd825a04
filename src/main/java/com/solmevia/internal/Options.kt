/*
 * Validates a raw option map when constructed and exposes the accepted seed and size. Unknown keys
 * are rejected first, then each present key is checked for type and range. Any failure throws
 * before the object exists, so the getters return either a validated value or null when the key
 * was absent.
 */
package com.solmevia.internal

import com.solmevia.error.OptionsValidationError
import com.solmevia.error.ValidationErrorDetail

internal class Options(data: Map<String, Any?>) {
    private val seed: String?
    private val size: Int?

    init {
        rejectUnsupported(data.keys)
        // Checking containsKey matters: a key mapped to null counts as present and fails
        // validation rather than being treated as absent.
        seed = if (data.containsKey(SEED)) readSeed(data[SEED]) else null
        size = if (data.containsKey(SIZE)) readSize(data[SIZE]) else null
    }

    fun seed(): String? = seed
    fun size(): Int? = size

    private fun rejectUnsupported(keys: Set<String>) {
        val unsupported = keys.filterNot(SUPPORTED_KEYS::contains)
        if (unsupported.isNotEmpty()) {
            throw UnsupportedOperationException("Unsupported DiceBear option(s): " + unsupported.joinToString())
        }
    }

    private fun readSeed(value: Any?): String =
        when (value) {
            is String -> value
            else -> invalidOption(SEED, "must be a string")
        }

    private fun readSize(value: Any?): Int {
        val number = when (value) {
            is Number -> value.toDouble()
            else -> invalidOption(SIZE, "must be an integer")
        }
        // Rejects fractions, NaN and infinity; e.g. 12.5 has remainder 0.5 and fails, while 12.0
        // passes.
        if (!number.isFinite() || number % 1.0 != 0.0) invalidOption(SIZE, "must be an integer")
        if (number < MIN_SIZE || number > MAX_SIZE) invalidOption(SIZE, "must be between $MIN_SIZE and $MAX_SIZE")
        return number.toInt()
    }

    private fun invalidOption(name: String, message: String): Nothing =
        throw OptionsValidationError(listOf(ValidationErrorDetail("/" + name, message)))

    private companion object {
        const val SEED = "seed"
        const val SIZE = "size"
        const val MIN_SIZE = 1.0
        const val MAX_SIZE = 1_000_000.0
        val SUPPORTED_KEYS = setOf(SEED, SIZE)
    }
}
