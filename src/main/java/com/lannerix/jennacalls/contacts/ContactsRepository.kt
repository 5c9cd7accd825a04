/*
 * Reads phone-number rows from the Android contacts provider on an IO dispatcher and turns them
 * into ContactEntry objects wrapped in a ProviderResult. loadContacts checks READ_CONTACTS and
 * then calls queryContacts, which runs one query with a fixed projection and sort order and passes
 * the cursor to readAll. Small Cursor extension helpers look up each column by name. A missing
 * permission, or a SecurityException during the query, gives PermissionRequired; any other
 * exception gives Failure; cancellation is rethrown.
 */
package com.lannerix.jennacalls.contacts

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.lannerix.jennacalls.data.ProviderResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactsRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The repository keeps the application context rather than the context it is given, so it does
     * not hold on to a shorter-lived context such as an Activity.
     */
    private val applicationContext = context.applicationContext
    private val contentResolver: ContentResolver = applicationContext.contentResolver

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * The permission is checked again on every call. If access is revoked after this check, the
     * query throws SecurityException, which also maps to PermissionRequired.
     */
    suspend fun loadContacts(): ProviderResult<List<ContactEntry>> = withContext(ioDispatcher) {
        if (!hasPermission()) return@withContext ProviderResult.PermissionRequired
        try {
            ProviderResult.Success(queryContacts())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: SecurityException) {
            ProviderResult.PermissionRequired
        } catch (error: Exception) {
            ProviderResult.Failure(error)
        }
    }

    /**
     * Rows are ordered by the contact sort key and then, within a contact, super-primary and
     * primary numbers first, with the row id breaking ties. A null cursor becomes an
     * IllegalStateException from error(), which loadContacts reports as Failure.
     */
    private fun queryContacts(): List<ContactEntry> {
        return contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            PROJECTION,
            "${ContactsContract.CommonDataKinds.Phone.NUMBER} IS NOT NULL",
            null,
            "${ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY} ASC, " +
                "${ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY} DESC, " +
                "${ContactsContract.CommonDataKinds.Phone.IS_PRIMARY} DESC, " +
                "${ContactsContract.CommonDataKinds.Phone._ID} ASC",
        )?.use { cursor -> cursor.readAll() } ?: error("The contacts provider returned no cursor")
    }

    /**
     * Each row with a usable number becomes one entry, so a contact with two numbers gives two
     * entries that share a contactId. Rows with empty or whitespace-only numbers are skipped, so
     * the list can be shorter than count: five rows with one blank number give four entries.
     */
    private fun Cursor.readAll(): List<ContactEntry> {
        val entries = ArrayList<ContactEntry>(count)
        while (moveToNext()) {
            val number = string(ContactsContract.CommonDataKinds.Phone.NUMBER).orEmpty()
            if (number.isBlank()) continue
            entries.add(
                ContactEntry(
                    phoneDataId = long(ContactsContract.CommonDataKinds.Phone._ID),
                    contactId = long(ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
                    name = string(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                    number = number,
                    normalizedNumber = string(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER),
                    photoUri = string(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI),
                    isFavorite = int(ContactsContract.CommonDataKinds.Phone.STARRED) != 0,
                ),
            )
        }
        return entries
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column that is not in the
     * projection, and loadContacts then returns Failure.
     */
    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

    private fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))

    private fun Cursor.string(column: String): String? =
        getString(getColumnIndexOrThrow(column))

    private companion object {
        // Every column that readAll reads must appear here, or the lookup helpers throw.
        val PROJECTION = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.STARRED,
        )
    }
}
