/*
 * One validation problem: an optional path to the faulty field and an optional message.
 */
package com.solmevia.error

data class ValidationErrorDetail(
    val instancePath: String? = null,
    val message: String? = null,
)
