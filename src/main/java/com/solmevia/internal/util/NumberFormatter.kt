package com.solmevia.internal.util

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

internal object NumberFormatter {
    private const val MAX_DECIMALS = 5
    private const val DECIMAL_SCALE = 100_000.0

    /**
     * At most five decimals, rounded half up, trailing zeros dropped and never in exponent
     * notation: 1.234565 gives "1.23457", 2.0 gives "2" and -0.0 gives "0".
     */
    fun format(value: Double): String {
        val rounded = roundHalfUp(value * DECIMAL_SCALE) / DECIMAL_SCALE
        if (rounded == 0.0) return "0"
        return BigDecimal.valueOf(rounded)
            .setScale(MAX_DECIMALS, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    }

    /** Like JavaScript's Math.round: halves go toward positive infinity, so -2.5 gives -2. */
    fun roundHalfUp(value: Double): Double {
        val base = floor(value)
        return if (value - base >= 0.5) base + 1.0 else base
    }

    /** The text JavaScript's String(n) gives: 1.0 is "1", 1e21 is "1e+21", 1e-7 is "1e-7". */
    fun javascriptString(number: Number): String {
        val value = number.toDouble()
        if (number !is Double && number !is Float) return number.toString()
        if (value.isNaN()) return "NaN"
        if (value.isInfinite()) return if (value > 0) "Infinity" else "-Infinity"
        if (value == 0.0) return "0"
        val decimal = BigDecimal(value.toString()).stripTrailingZeros()
        val digits = decimal.unscaledValue().abs().toString()
        val sign = if (value < 0) "-" else ""
        // value = 0.digits × 10^point, as in the ECMAScript Number::toString steps.
        val point = digits.length - decimal.scale()
        val text = when {
            point in digits.length..21 -> digits + "0".repeat(point - digits.length)
            point in 1..21 -> digits.substring(0, point) + "." + digits.substring(point)
            point in -5..0 -> "0." + "0".repeat(-point) + digits
            else -> {
                val exponent = point - 1
                val mantissa = if (digits.length == 1) digits else digits[0] + "." + digits.substring(1)
                mantissa + "e" + (if (exponent >= 0) "+" else "-") + kotlin.math.abs(exponent)
            }
        }
        return sign + text
    }
}
