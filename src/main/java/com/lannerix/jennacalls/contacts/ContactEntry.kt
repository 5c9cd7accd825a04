/*
 * Represents one phone number of a contact, with a display label and a callable check derived from
 * the fields.
 */
package com.lannerix.jennacalls.contacts

data class ContactEntry(
    val phoneDataId: Long,
    val contactId: Long,
    val name: String?,
    val number: String,
    val normalizedNumber: String?,
    val photoUri: String? = null,
    val isFavorite: Boolean = false,
) {
    /**
     * Trims the name first, so a null, empty or whitespace-only name shows the number instead.
     */
    val displayName: String
        get() = name?.trim().takeUnless(String?::isNullOrEmpty) ?: number

    val isCallable: Boolean
        get() = number.isNotBlank()
}
