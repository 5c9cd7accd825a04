/*
 * Base exception that builds its message from a prefix and detail entries, and keeps its own copy
 * of the detail list for callers.
 */
package com.solmevia.error

open class ValidationError(
    prefix: String,
    details: List<ValidationErrorDetail>,
) : IllegalArgumentException(formatMessage(prefix, details)) {
    val details: List<ValidationErrorDetail> = details.toList()

    private companion object {
        // Each detail becomes its path and message joined by a space, skipping null or empty
        // parts; e.g. ("/size", "must be an integer") gives "Invalid options: /size must be an
        // integer".
        private fun formatMessage(prefix: String, details: List<ValidationErrorDetail>): String =
            prefix + ": " + details.map { detail ->
                listOfNotNull(
                    detail.instancePath?.takeIf(String::isNotEmpty),
                    detail.message?.takeIf(String::isNotEmpty),
                ).joinToString(" ")
            }.joinToString(", ")
    }
}
