/*
 * Holds one labelled value of a contact, grouped under a detail section.
 */
package com.lannerix.jennacalls.contacts

data class ContactDetailField(
    val section: ContactDetailSection,
    val label: String,
    val value: String,
)
