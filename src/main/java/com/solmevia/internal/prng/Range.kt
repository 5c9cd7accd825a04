package com.solmevia.internal.prng

/**
 * PRNG range descriptor for float/integer picks.
 * @property min Lower bound (inclusive)
 * @property max Upper bound
 * @property step Optional step size (ignored unless > 0)
 */
public data class Range(
    val min: Double,
    val max: Double,
    val step: Double? = null
)
