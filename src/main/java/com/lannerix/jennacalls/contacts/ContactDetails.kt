/*
 * Holds a contact's full record: identity, photo, favorite flag, sectioned fields and phone
 * entries.
 */
package com.lannerix.jennacalls.contacts

data class ContactDetails(
    val contactId: Long,
    val lookupKey: String,
    val displayName: String,
    val photoUri: String?,
    val isFavorite: Boolean,
    val fields: List<ContactDetailField>,
    val phones: List<ContactPhoneNumber>,
) {
    /**
     * Rebuilt on every read, in the same order as phones.
     */
    val phoneNumbers: List<String>
        get() = phones.map { it.number }
}
