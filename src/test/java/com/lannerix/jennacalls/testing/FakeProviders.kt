/*
 * In-memory content providers that answer under the call log and contacts authorities, so the
 * app's resolver queries run as SQL against tables named after the platform columns. Each provider
 * builds its schema in onCreate and answers query by dispatching on the URI path. Tests seed rows
 * with addCall and addContact, which call notifyChange, as the contacts update does, so the app's
 * observers reload. Inserts and deletes through the resolver do nothing, and only the contacts
 * provider applies updates.
 */
package com.lannerix.jennacalls.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import org.robolectric.Robolectric

/**
 * The host's part in tests: call-log and contacts providers over an in-memory SQLite database, so
 * that the app's own URIs, projections and selections run unchanged.
 */
abstract class SqlProvider : ContentProvider() {
    /**
     * A null path makes SQLite keep the database in memory, one per provider instance, so no rows
     * carry over between providers.
     */
    protected val db: SQLiteDatabase = SQLiteDatabase.create(null)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /**
     * context!! needs the provider to be attached, which Robolectric's setupContentProvider does
     * before a test can add rows.
     */
    protected fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)
}

class FakeCallLogProvider : SqlProvider() {
    override fun onCreate(): Boolean {
        db.execSQL(
            "CREATE TABLE calls (${Calls._ID} INTEGER PRIMARY KEY, ${Calls.NUMBER} TEXT, ${Calls.CACHED_NAME} TEXT, " +
                "${Calls.TYPE} INTEGER, ${Calls.DATE} INTEGER, ${Calls.DURATION} INTEGER, ${Calls.PHONE_ACCOUNT_ID} TEXT, " +
                "${Calls.PHONE_ACCOUNT_COMPONENT_NAME} TEXT, ${Calls.NUMBER_PRESENTATION} INTEGER, " +
                "${Calls.CACHED_PHOTO_URI} TEXT, ${Calls.CACHED_NORMALIZED_NUMBER} TEXT)",
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val segments = uri.pathSegments
        return when {
            // For calls/filter/+15550601 the segments are calls, filter and the number, which is
            // matched exactly against the stored number with no normalising. calls/12 selects row
            // 12, and any other path uses the caller's own selection.
            segments.size == 3 && segments[1] == "filter" ->
                db.query("calls", projection, "${Calls.NUMBER} = ?", arrayOf(segments[2]), null, null, sortOrder)
            segments.size == 2 ->
                db.query("calls", projection, "${Calls._ID} = ?", arrayOf(segments[1]), null, null, sortOrder)
            else -> db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    fun addCall(number: String, type: Int, date: Long, name: String? = null, duration: Long = 30): Long {
        val id = db.insert("calls", null, ContentValues().apply {
            put(Calls.NUMBER, number)
            put(Calls.CACHED_NAME, name)
            put(Calls.TYPE, type)
            put(Calls.DATE, date)
            put(Calls.DURATION, duration)
            put(Calls.NUMBER_PRESENTATION, Calls.PRESENTATION_ALLOWED)
        })
        changed(Calls.CONTENT_URI)
        return id
    }
}

class FakeContactsProvider : SqlProvider() {
    override fun onCreate(): Boolean {
        db.execSQL(
            "CREATE TABLE contacts (${Contacts._ID} INTEGER PRIMARY KEY, ${Contacts.DISPLAY_NAME} TEXT, " +
                "${Contacts.LOOKUP_KEY} TEXT, ${Contacts.PHOTO_URI} TEXT, ${Contacts.PHOTO_THUMBNAIL_URI} TEXT, " +
                "${Contacts.STARRED} INTEGER DEFAULT 0)",
        )
        // Generic columns data1 to data10, which addData fills by position.
        val dataColumns = (1..10).joinToString("") { ", data$it TEXT" }
        db.execSQL(
            "CREATE TABLE data_rows (${Data._ID} INTEGER PRIMARY KEY, ${Data.CONTACT_ID} INTEGER, ${Data.MIMETYPE} TEXT, " +
                "${Data.IS_PRIMARY} INTEGER DEFAULT 0, ${Data.IS_SUPER_PRIMARY} INTEGER DEFAULT 0$dataColumns)",
        )
        // A view that repeats the contact's name, star and thumbnail on every data row, with the
        // display name also serving as the primary sort key.
        db.execSQL(
            "CREATE VIEW data AS SELECT data_rows.*, contacts.${Contacts.DISPLAY_NAME}, " +
                "contacts.${Contacts.DISPLAY_NAME} AS ${Contacts.SORT_KEY_PRIMARY}, contacts.${Contacts.STARRED}, " +
                "contacts.${Contacts.PHOTO_THUMBNAIL_URI} FROM data_rows JOIN contacts " +
                "ON contacts.${Contacts._ID} = data_rows.${Data.CONTACT_ID}",
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val segments = uri.pathSegments
        // first() throws on an empty path, and the contacts branch ignores selection and sort
        // order. phone_lookup matches the last segment exactly against data1, the number as
        // stored, or data4, its digits-and-plus copy; DISTINCT returns each contact once even when
        // several rows match.
        return when (segments.first()) {
            "contacts" -> db.query("contacts", projection, "${Contacts._ID} = ?", arrayOf(segments[1]), null, null, null)
            "phone_lookup" -> db.rawQuery(
                "SELECT DISTINCT ${Data.CONTACT_ID} AS ${ContactsContract.PhoneLookup._ID} FROM data_rows " +
                    "WHERE ${Data.MIMETYPE} = ? AND (data1 = ? OR data4 = ?)",
                arrayOf(Phone.CONTENT_ITEM_TYPE, segments[1], segments[1]),
            )
            else -> {
                // A second segment of phones, as in data/phones, keeps only phone-number rows.
                val phonesOnly = segments.getOrNull(1) == "phones"
                // The caller's selection is put in parentheses so an OR inside it cannot escape
                // the added AND: "a = ? OR b = ?" becomes "(a = ? OR b = ?) AND mimetype = ?".
                val where = listOfNotNull(
                    selection?.let { "($it)" },
                    if (phonesOnly) "${Data.MIMETYPE} = ?" else null,
                ).joinToString(" AND ").ifEmpty { null }
                // The MIME type argument goes after the caller's arguments to match the trailing
                // placeholder.
                val args = selectionArgs.orEmpty().toList() + listOfNotNull(Phone.CONTENT_ITEM_TYPE.takeIf { phonesOnly })
                db.query("data", projection, where, args.toTypedArray(), null, null, sortOrder)
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Whatever the URI, the update applies to the contacts row whose id is the last path
        // segment.
        val rows = db.update("contacts", values, "${Contacts._ID} = ?", arrayOf(uri.lastPathSegment))
        changed(Contacts.CONTENT_URI)
        return rows
    }

    /**
     * Each number becomes a phone row with the number in data1, the mobile type in data2 and a
     * digits-and-plus copy in data4, so "+1 (555) 080-2000" gives "+15550802000". The lookup key
     * comes from the name, so two contacts with the same name share it.
     */
    fun addContact(name: String, vararg numbers: String, starred: Boolean = false, email: String? = null): Long {
        val id = db.insert("contacts", null, ContentValues().apply {
            put(Contacts.DISPLAY_NAME, name)
            put(Contacts.LOOKUP_KEY, "lookup-$name")
            put(Contacts.STARRED, if (starred) 1 else 0)
        })
        numbers.forEach { number ->
            addData(id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE.toString(), null, number.filter { it.isDigit() || it == '+' })
        }
        email?.let { addData(id, Email.CONTENT_ITEM_TYPE, it, Email.TYPE_HOME.toString()) }
        changed(Contacts.CONTENT_URI)
        return id
    }

    private fun addData(contactId: Long, mimeType: String, vararg values: String?) {
        db.insert("data_rows", null, ContentValues().apply {
            put(Data.CONTACT_ID, contactId)
            put(Data.MIMETYPE, mimeType)
            values.forEachIndexed { index, value -> put("data${index + 1}", value) }
        })
    }

    /**
     * False when the contact id has no row.
     */
    fun isStarred(contactId: Long): Boolean =
        db.rawQuery("SELECT ${Contacts.STARRED} FROM contacts WHERE ${Contacts._ID} = ?", arrayOf(contactId.toString()))
            .use { it.moveToFirst() && it.getInt(0) == 1 }
}

object FakeProviders {
    /**
     * Registers under the platform authority so the app's ordinary resolver calls reach this
     * provider.
     */
    fun callLog(): FakeCallLogProvider =
        Robolectric.setupContentProvider(FakeCallLogProvider::class.java, Calls.CONTENT_URI.authority)

    fun contacts(): FakeContactsProvider =
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
}
