/*
 * Pairs the favorite contacts with the recommended contacts that HomeContactSectionsBuilder
 * produces.
 */
package com.lannerix.jennacalls.home

import com.lannerix.jennacalls.contacts.ContactEntry

data class HomeContactSections(
    val favorites: List<ContactEntry>,
    val recommended: List<ContactEntry>,
)
