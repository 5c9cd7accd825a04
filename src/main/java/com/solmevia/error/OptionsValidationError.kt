/*
 * Thrown when options fail validation; its message starts with "Invalid options".
 */
package com.solmevia.error

class OptionsValidationError(details: List<ValidationErrorDetail>) : ValidationError("Invalid options", details)
