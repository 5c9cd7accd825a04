/*
 * Reads one contact from the Android contacts provider and toggles its starred flag, wrapping
 * every outcome in ProviderResult. loadContact and findContactByNumber check READ_CONTACTS, then
 * on ioDispatcher queryContact reads a header row from Contacts followed by all Data rows for the
 * id; findContactByNumber first turns a number into a contact id through PhoneLookup. Each Data
 * row is sent by MIME type to a reader that adds labelled, trimmed values to one insertion-ordered
 * set of fields, and phone rows also fill a map of distinct numbers. setFavorite checks
 * WRITE_CONTACTS and writes the STARRED column. A missing permission or a SecurityException
 * becomes PermissionRequired, cancellation is rethrown, and any other exception, including the
 * error and check failures raised by the private helpers, becomes Failure.
 */
package com.lannerix.jennacalls.contacts

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.lannerix.jennacalls.R
import com.lannerix.jennacalls.data.ProviderResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each public suspend method moves its provider work onto ioDispatcher (IO by default), so callers
 * may invoke them from the main thread; the private helpers block and must only run inside those
 * withContext blocks.
 */
internal class ContactDetailsRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The application context is held instead of the passed one, so the repository keeps no
     * reference to the caller's context; resolver, resources and string lookups all go through it.
     */
    private val applicationContext = context.applicationContext
    private val contentResolver = applicationContext.contentResolver
    private val resources = applicationContext.resources

    /**
     * Only the read permission is checked here; the read paths need nothing more, while
     * setFavorite checks hasWritePermission instead.
     */
    fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

    fun hasWritePermission(): Boolean = ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.WRITE_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Result cases: PermissionRequired when READ_CONTACTS is not granted or the provider throws
     * SecurityException, Success(null) when no contact has this id, Success(details) when it
     * exists, Failure for any other exception such as a null cursor.
     */
    suspend fun loadContact(contactId: Long): ProviderResult<ContactDetails?> = withContext(ioDispatcher) {
        if (!hasPermission()) {
            return@withContext ProviderResult.PermissionRequired
        }

        // The permission can be revoked between the check above and the query, which is why
        // SecurityException is caught separately and reported as PermissionRequired rather than
        // Failure.
        try {
            ProviderResult.Success(queryContact(contactId))
        } catch (exception: CancellationException) {
            // kotlinx coroutines cancellation uses this same exception type, so it must be
            // rethrown before the generic Exception branch, otherwise a cancelled load would be
            // returned as Failure instead of stopping the coroutine.
            throw exception
        } catch (_: SecurityException) {
            ProviderResult.PermissionRequired
        } catch (exception: Exception) {
            ProviderResult.Failure(exception)
        }
    }

    /**
     * Two provider lookups run in sequence: the number is resolved to a contact id, then that id
     * is loaded in full. A null or blank number, or a number matching no contact, gives
     * Success(null) without the second query.
     */
    suspend fun findContactByNumber(number: String?): ProviderResult<ContactDetails?> = withContext(ioDispatcher) {
        if (!hasPermission()) {
            return@withContext ProviderResult.PermissionRequired
        }

        try {
            ProviderResult.Success(queryContactId(number)?.let(::queryContact))
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: SecurityException) {
            ProviderResult.PermissionRequired
        } catch (exception: Exception) {
            ProviderResult.Failure(exception)
        }
    }

    /**
     * Both flag values go through the same update, so the call un-stars as well as stars; a
     * contact id that matches no row ends up as Failure, because updateFavorite throws when zero
     * rows change.
     */
    suspend fun setFavorite(contactId: Long, isFavorite: Boolean): ProviderResult<Unit> =
        withContext(ioDispatcher) {
            if (!hasWritePermission()) {
                return@withContext ProviderResult.PermissionRequired
            }

            try {
                updateFavorite(contactId, isFavorite)
                ProviderResult.Success(Unit)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: SecurityException) {
                ProviderResult.PermissionRequired
            } catch (exception: Exception) {
                ProviderResult.Failure(exception)
            }
        }

    /**
     * Writes 1 or 0 into STARRED on the single-contact URI, with no selection because the id in
     * the URI already narrows the update to one contact.
     */
    private fun updateFavorite(contactId: Long, isFavorite: Boolean) {
        val contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        val rows = contentResolver.update(
            contentUri,
            ContentValues(1).apply {
                put(ContactsContract.Contacts.STARRED, if (isFavorite) 1 else 0)
            },
            null,
            null,
        )

        // check throws IllegalStateException when nothing changed, for example when the id no
        // longer exists; setFavorite turns that into Failure rather than Success.
        check(rows != 0) { "The contacts provider did not update the contact" }
    }

    /**
     * Returns the contact id of the first PhoneLookup match, or null for a null or blank number or
     * when nothing matches. The number is URI-encoded before it is appended, so characters such as
     * '#' or '/' stay part of the path segment; with several matches only the first row is used.
     */
    private fun queryContactId(number: String?): Long? {
        if (number.isNullOrBlank()) return null

        val contentUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )
        val projection = arrayOf(ContactsContract.PhoneLookup._ID)

        // The return null inside use is a non-local return from queryContactId: the cursor is
        // still closed, and the whole method yields null. A null cursor, in contrast, raises
        // IllegalStateException through error.
        return contentResolver.query(contentUri, projection, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null

            val idIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
            cursor.getLong(idIndex)
        } ?: error("The contacts provider returned no lookup cursor")
    }

    /**
     * Reads the header from Contacts first; if that row is missing the method returns null and the
     * Data query never runs. Otherwise the data readers fill the fields set and the phone map in
     * cursor order, and both are copied into immutable lists on the result.
     */
    private fun queryContact(contactId: Long): ContactDetails? {
        val contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        // Only the first header row is read, and the cursor is closed before queryContactData
        // opens a second one, so at most one cursor is open at a time.
        val header = contentResolver.query(contentUri, CONTACT_PROJECTION, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null

            readContactHeader(cursor)
        } ?: error("The contacts provider returned no contact cursor")

        // Insertion-ordered set: the order fields are shown in follows the Data cursor's sort
        // order, and a field equal to one already added is dropped.
        val fields = linkedSetOf<ContactDetailField>()
        // Keyed by the raw NUMBER text, so the same number stored on two Data rows is kept once,
        // as the first row read.
        val phoneNumbers = linkedMapOf<String, ContactPhoneNumber>()
        queryContactData(contactId, fields, phoneNumbers)

        return ContactDetails(
            contactId = contactId,
            lookupKey = header.lookupKey,
            displayName = header.displayName,
            photoUri = header.photoUri,
            isFavorite = header.isStarred,
            fields = fields.toList(),
            phones = phoneNumbers.values.toList(),
        )
    }

    /**
     * Null lookup key and display name become empty strings, so ContactHeader never holds null for
     * them; STARRED is treated as true only when it equals exactly 1.
     */
    private fun readContactHeader(cursor: Cursor): ContactHeader {
        val photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI))
        val photoThumbnailUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))

        return ContactHeader(
            lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)).orEmpty(),
            displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)).orEmpty(),
            // Fall back to the thumbnail when no full-size photo is set
            photoUri = photoUri?.takeIf { it.isNotBlank() } ?: photoThumbnailUri,
            isStarred = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)) == 1,
        )
    }

    /**
     * Fetches every Data row of the contact, across all raw contacts joined into it and all MIME
     * types, and hands each one to readDataRow.
     */
    private fun queryContactData(
        contactId: Long,
        fields: LinkedHashSet<ContactDetailField>,
        phoneNumbers: LinkedHashMap<String, ContactPhoneNumber>,
    ) {
        val selection = "${ContactsContract.Data.CONTACT_ID} = ?"
        val selectionArgs = arrayOf(contactId.toString())
        // Super-primary rows come first, then primary ones, so a default phone number is read
        // before the others and becomes the first entry in both fields and the phone map.
        val sortOrder =
            "${ContactsContract.Data.IS_SUPER_PRIMARY} DESC, ${ContactsContract.Data.IS_PRIMARY} DESC"

        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            DATA_PROJECTION,
            selection,
            selectionArgs,
            sortOrder,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                readDataRow(cursor, fields, phoneNumbers)
            }
        } ?: error("The contacts provider returned no data cursor")
    }

    private fun readDataRow(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
        phoneNumbers: LinkedHashMap<String, ContactPhoneNumber>,
    ) {
        // MIME types not listed here fall through the when without an else, so those rows add
        // nothing.
        when (cursor.stringValue(ContactsContract.Data.MIMETYPE)) {
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                readStructuredName(cursor, fields)
            }
            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> {
                fields.addField(
                    section = ContactDetailSection.NAME,
                    label = applicationContext.getString(R.string.nickname),
                    value = cursor.stringValue(ContactsContract.CommonDataKinds.Nickname.NAME),
                )
            }
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                readPhone(cursor, fields, phoneNumbers)
            }
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                readEmail(cursor, fields)
            }
            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                readAddress(cursor, fields)
            }
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                readOrganization(cursor, fields)
            }
            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                readEvent(cursor, fields)
            }
            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE -> {
                readRelation(cursor, fields)
            }
            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE -> {
                readInstantMessage(cursor, fields)
            }
            ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE -> {
                readSipAddress(cursor, fields)
            }
            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                fields.addField(
                    section = ContactDetailSection.NOTE,
                    label = applicationContext.getString(R.string.note),
                    value = cursor.stringValue(ContactsContract.CommonDataKinds.Note.NOTE),
                )
            }
            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE -> {
                fields.addField(
                    section = ContactDetailSection.WEBSITE,
                    label = applicationContext.getString(R.string.website),
                    value = cursor.stringValue(ContactsContract.CommonDataKinds.Website.URL),
                )
            }
        }
    }

    /**
     * A single structured-name row yields up to eight NAME fields, in the order prefix, given,
     * middle, family, suffix, then the three phonetic parts; addField skips every part that is
     * null or blank.
     */
    private fun readStructuredName(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.name_prefix),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.first_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.middle_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.last_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.name_suffix),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.phonetic_first_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.phonetic_middle_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
            ),
        )
        fields.addField(
            section = ContactDetailSection.NAME,
            label = applicationContext.getString(R.string.phonetic_last_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
            ),
        )
    }

    /**
     * A row whose NUMBER is null or blank is skipped entirely, adding neither a field nor a phone
     * entry.
     */
    private fun readPhone(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
        phoneNumbers: LinkedHashMap<String, ContactPhoneNumber>,
    ) {
        val number = cursor.stringValue(ContactsContract.CommonDataKinds.Phone.NUMBER)
        if (number.isNullOrBlank()) return

        val type = cursor.intValue(ContactsContract.CommonDataKinds.Phone.TYPE)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.Phone.LABEL)
        // The platform helper gives the localized type name, for example Mobile, or the custom
        // LABEL text when the type is the custom one.
        val label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
            resources,
            type,
            customLabel,
        ).toString()

        // The field is added for every row, but a phone entry only for the first row of each
        // number. Example: "555 0100" saved once as Mobile and once as Work gives two PHONE fields
        // with different labels and a single ContactPhoneNumber, carrying the normalized number
        // from the first of those rows.
        fields.addField(ContactDetailSection.PHONE, label, number)
        if (!phoneNumbers.containsKey(number)) {
            phoneNumbers[number] = ContactPhoneNumber(
                number,
                cursor.stringValue(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER),
            )
        }
    }

    private fun readEmail(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        // Same labelling scheme as phones: the localized type name, or the custom LABEL text for
        // custom types.
        val type = cursor.intValue(ContactsContract.CommonDataKinds.Email.TYPE)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.Email.LABEL)
        val label = ContactsContract.CommonDataKinds.Email.getTypeLabel(
            resources,
            type,
            customLabel,
        ).toString()

        fields.addField(
            section = ContactDetailSection.EMAIL,
            label = label,
            value = cursor.stringValue(ContactsContract.CommonDataKinds.Email.ADDRESS),
        )
    }

    private fun readAddress(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        val type = cursor.intValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)
        val label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(
            resources,
            type,
            customLabel,
        ).toString()
        // A non-blank FORMATTED_ADDRESS is used as stored; otherwise the text is rebuilt from the
        // separate components. If both are empty, addField drops the address.
        val formattedAddress = cursor.stringValue(
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
        ).takeUnless { it.isNullOrBlank() } ?: cursor.buildAddress()

        fields.addField(
            section = ContactDetailSection.ADDRESS,
            label = label,
            value = formattedAddress,
        )
    }

    /**
     * Like names, one organization row may add up to six ORGANIZATION fields, each labelled from
     * string resources and skipped when empty.
     */
    private fun readOrganization(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        fields.addField(
            section = ContactDetailSection.ORGANIZATION,
            label = applicationContext.getString(R.string.company),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.Organization.COMPANY,
            ),
        )
        fields.addField(
            section = ContactDetailSection.ORGANIZATION,
            label = applicationContext.getString(R.string.job_title),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.Organization.TITLE,
            ),
        )
        fields.addField(
            section = ContactDetailSection.ORGANIZATION,
            label = applicationContext.getString(R.string.department),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ),
        )
        fields.addField(
            section = ContactDetailSection.ORGANIZATION,
            label = applicationContext.getString(R.string.job_description),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
            ),
        )
        fields.addField(
            section = ContactDetailSection.ORGANIZATION,
            label = applicationContext.getString(R.string.office_location),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
            ),
        )
        fields.addField(
            section = ContactDetailSection.ORGANIZATION,
            label = applicationContext.getString(R.string.phonetic_company_name),
            value = cursor.stringValue(
                ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
            ),
        )
    }

    private fun readEvent(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        // START_DATE is shown as the raw stored string with no date parsing; the label names the
        // event type, such as a birthday, or gives the custom label.
        val type = cursor.intValue(ContactsContract.CommonDataKinds.Event.TYPE)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.Event.LABEL)
        val label = ContactsContract.CommonDataKinds.Event.getTypeLabel(
            resources,
            type,
            customLabel,
        ).toString()

        fields.addField(
            section = ContactDetailSection.DATE,
            label = label,
            value = cursor.stringValue(ContactsContract.CommonDataKinds.Event.START_DATE),
        )
    }

    private fun readRelation(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        val type = cursor.intValue(ContactsContract.CommonDataKinds.Relation.TYPE)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.Relation.LABEL)
        val label = ContactsContract.CommonDataKinds.Relation.getTypeLabel(
            resources,
            type,
            customLabel,
        ).toString()

        fields.addField(
            section = ContactDetailSection.RELATIONSHIP,
            label = label,
            value = cursor.stringValue(ContactsContract.CommonDataKinds.Relation.NAME),
        )
    }

    private fun readInstantMessage(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        // IM rows are labelled by PROTOCOL rather than TYPE, with CUSTOM_PROTOCOL used as the
        // custom text, so the label names the messaging service.
        val protocol = cursor.intValue(ContactsContract.CommonDataKinds.Im.PROTOCOL)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL)
        val label = ContactsContract.CommonDataKinds.Im.getProtocolLabel(
            resources,
            protocol,
            customLabel,
        ).toString()

        fields.addField(
            section = ContactDetailSection.MESSAGING,
            label = label,
            value = cursor.stringValue(ContactsContract.CommonDataKinds.Im.DATA),
        )
    }

    private fun readSipAddress(
        cursor: Cursor,
        fields: LinkedHashSet<ContactDetailField>,
    ) {
        // SIP addresses share the MESSAGING section with IM rows, so both appear together in the
        // order the cursor returned them.
        val type = cursor.intValue(ContactsContract.CommonDataKinds.SipAddress.TYPE)
        val customLabel = cursor.stringValue(ContactsContract.CommonDataKinds.SipAddress.LABEL)
        val label = ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(
            resources,
            type,
            customLabel,
        ).toString()

        fields.addField(
            section = ContactDetailSection.MESSAGING,
            label = label,
            value = cursor.stringValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS),
        )
    }

    /**
     * Single gate for all values: each one is trimmed, and null or empty results are discarded.
     * Example: "  Bob  " is stored as "Bob", while "   " adds nothing.
     */
    private fun LinkedHashSet<ContactDetailField>.addField(
        section: ContactDetailSection,
        label: String,
        value: String?,
    ) {
        val cleanValue = value?.trim()
        if (cleanValue.isNullOrEmpty()) return

        add(ContactDetailField(section, label, cleanValue))
    }

    /**
     * Joins the non-empty components with newlines in a fixed order: PO box, street, neighborhood,
     * city, region, postcode, country. Example: street "1 Main St" and city "Springfield" with all
     * others null give "1 Main St\nSpringfield"; when all are empty the result is "".
     */
    private fun Cursor.buildAddress(): String {
        val parts = ArrayList<String>()
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX))
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD))
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION))
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE))
        parts.addPart(stringValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))

        return parts.joinToString(separator = "\n")
    }

    /**
     * Trims each part and keeps it only when something is left, so blank components never create
     * empty lines in the joined address.
     */
    private fun ArrayList<String>.addPart(value: String?) {
        val cleanValue = value?.trim()
        if (!cleanValue.isNullOrEmpty()) add(cleanValue)
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the cursor's
     * projection, and the public methods return that as Failure.
     */
    private fun Cursor.stringValue(columnName: String): String? =
        getString(getColumnIndexOrThrow(columnName))

    private fun Cursor.intValue(columnName: String): Int =
        getInt(getColumnIndexOrThrow(columnName))

    /**
     * Per-contact values from the Contacts row, kept apart from the Data rows so queryContact can
     * close the header cursor before the data query.
     */
    private data class ContactHeader(
        val lookupKey: String,
        val displayName: String,
        val photoUri: String?,
        val isStarred: Boolean,
    )

    private companion object {
        // Order does not matter here, since every read looks up its column by name.
        val CONTACT_PROJECTION: Array<String> = arrayOf(
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.STARRED,
        )

        // The kind-specific column constants the readers ask for are aliases of these generic DATA
        // columns, so this projection must keep every DATA column any reader uses. Dropping one
        // makes getColumnIndexOrThrow throw for that row kind, and the whole load then fails.
        val DATA_PROJECTION: Array<String> = arrayOf(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DATA5,
            ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10,
        )
    }
}
