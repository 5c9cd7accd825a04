/*
 * Stores one cached contact number with an optional name, normalized number and photo.
 */
package com.lannerix.jennacalls.contacts

data class ContactMetadataRecord(
    val contactId: Long,
    val displayName: String?,
    val number: String,
    val normalizedNumber: String?,
    val photoUri: String?
)
