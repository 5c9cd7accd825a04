/*
 * Holds one dialer suggestion whose number and display name are stored directly, while its photo
 * and avatar seed are read from the contact or call-log entry it came from.
 */
package com.lannerix.jennacalls.dialer

import com.lannerix.jennacalls.calls.CallLogEntry
import com.lannerix.jennacalls.contacts.ContactEntry
import com.lannerix.jennacalls.ui.avatar.ContactAvatarSeedFactory

/** One grouped destination suggestion derived from contact and call-log data. */
data class DialerMatch(
    val numberKey: String,
    val displayName: String,
    val number: String,
    val origin: Origin,
) {
    /**
     * Recomputed on every read from origin: a contact supplies its own photoUri and a recent call
     * supplies the call's contactPhotoUri.
     */
    val photoUri: String?
        get() = when (val origin = origin) {
            is Origin.Contact -> origin.contact.photoUri
            is Origin.RecentCall -> origin.call.contactPhotoUri
        }

    val avatarSeed: String?
        get() = when (val origin = origin) {
            is Origin.Contact -> ContactAvatarSeedFactory.forContact(origin.contact)
            is Origin.RecentCall -> ContactAvatarSeedFactory.forCall(origin.call)
        }

    sealed interface Origin {
        data class Contact(val contact: ContactEntry) : Origin
        data class RecentCall(val call: CallLogEntry) : Origin
    }
}
