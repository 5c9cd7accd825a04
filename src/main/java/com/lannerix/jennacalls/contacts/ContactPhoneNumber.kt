/*
 * Pairs a raw phone number with its optional normalized form.
 */
package com.lannerix.jennacalls.contacts

data class ContactPhoneNumber(val number: String, val normalizedNumber: String?)
