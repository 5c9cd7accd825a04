/*
 * Thrown when a style definition fails validation, carrying the given details.
 */
package com.solmevia.error

class StyleValidationError(details: List<ValidationErrorDetail>) : ValidationError("Invalid style definition", details)
