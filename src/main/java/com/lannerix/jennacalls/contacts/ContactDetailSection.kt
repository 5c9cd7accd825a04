/*
 * Lists the categories that group a contact's detail fields, from name through note.
 */
package com.lannerix.jennacalls.contacts

enum class ContactDetailSection {
    NAME,
    PHONE,
    EMAIL,
    ADDRESS,
    ORGANIZATION,
    WEBSITE,
    DATE,
    RELATIONSHIP,
    MESSAGING,
    NOTE,
}
