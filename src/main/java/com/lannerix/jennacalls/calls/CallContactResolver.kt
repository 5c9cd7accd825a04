/*
 * Fills in contact name, photo URI and contact ID on call log entries by matching each entry's
 * number and cached normalized number against the current contact snapshot. The list comes back
 * unchanged when it is empty, READ_CONTACTS is not granted or no snapshot is loaded yet, and
 * entries with no match pass through as they are.
 */
package com.lannerix.jennacalls.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lannerix.jennacalls.contacts.ContactMetadataCache

class CallContactResolver(
    context: Context,
    private val contactMetadataCache: ContactMetadataCache,
) {
    private val applicationContext = context.applicationContext

    fun enrich(calls: List<CallLogEntry>): List<CallLogEntry> {
        if (calls.isEmpty() || !hasContactsPermission()) return calls

        val snapshot = contactMetadataCache.snapshot ?: return calls
        return calls.map { call ->
            val contact = snapshot.find(
                call.number,
                call.cachedNormalizedNumber,
            ) ?: return@map call
            // A matched contact without a display name keeps the entry's existing name, but photo
            // URI and contact ID always take the contact's values.
            call.copy(
                contactName = contact.displayName ?: call.contactName,
                contactPhotoUri = contact.photoUri,
                contactId = contact.contactId,
            )
        }
    }

    private fun hasContactsPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
}
