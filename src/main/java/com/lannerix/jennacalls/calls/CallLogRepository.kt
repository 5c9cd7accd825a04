/*
 * Reads Android call-log rows through the ContentResolver and returns them as CallLogEntry lists
 * wrapped in ProviderResult. Each public suspend method switches to the injected dispatcher and
 * checks READ_CALL_LOG. It then runs one private query helper and passes the rows to
 * CallContactResolver.enrich before wrapping them. The query helpers share PROJECTION and the
 * readCurrent mapper, so every column readCurrent reads must appear in the projection. A missing
 * or revoked permission maps to PermissionRequired, any other exception maps to Failure, and
 * cancellation is rethrown.
 */
package com.lannerix.jennacalls.calls

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.lannerix.jennacalls.contacts.ContactMetadataCache
import com.lannerix.jennacalls.data.ProviderResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the call log on demand; every read requires READ_CALL_LOG.
class CallLogRepository(
    context: Context,
    contactMetadataCache: ContactMetadataCache,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Holding the application context rather than the caller's context keeps the repository from
     * retaining a shorter-lived context such as an Activity.
     */
    private val applicationContext = context.applicationContext
    private val contentResolver = applicationContext.contentResolver
    /**
     * Built once from the application context and the shared metadata cache; every load method
     * routes its rows through it before returning them.
     */
    private val contactResolver = CallContactResolver(applicationContext, contactMetadataCache)

    /**
     * Checked at the start of every load, so a denied permission returns PermissionRequired
     * without touching the provider.
     */
    fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        applicationContext,
        Manifest.permission.READ_CALL_LOG
    ) == PackageManager.PERMISSION_GRANTED

    suspend fun loadRecentCalls(limit: Int = DEFAULT_RECENT_CALL_LIMIT): ProviderResult<List<CallLogEntry>> =
        withContext(ioDispatcher) {
            if (!hasPermission()) return@withContext ProviderResult.PermissionRequired
            try {
                ProviderResult.Success(contactResolver.enrich(queryRecentCalls(limit)))
            } catch (cancellation: CancellationException) {
                // The coroutines CancellationException is this same java.util.concurrent type, so
                // rethrowing here lets coroutine cancellation propagate instead of being reported
                // as a Failure by the generic catch below.
                throw cancellation
            } catch (_: SecurityException) {
                // A permission revoked between hasPermission and the query surfaces as
                // SecurityException; this clause sits before the generic Exception clause so the
                // case maps to PermissionRequired, not Failure.
                ProviderResult.PermissionRequired
            } catch (error: Exception) {
                // Covers the IllegalStateException thrown for a null cursor and column-lookup
                // errors raised by readCurrent.
                ProviderResult.Failure(error)
            }
        }

    // Reads only outgoing calls with an allowed number presentation that started at
    // or after `cutoffMillis`.
    suspend fun loadOutgoingCallsSince(cutoffMillis: Long): ProviderResult<List<CallLogEntry>> =
        withContext(ioDispatcher) {
            if (!hasPermission()) return@withContext ProviderResult.PermissionRequired
            try {
                ProviderResult.Success(contactResolver.enrich(queryOutgoingCallsSince(cutoffMillis)))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: SecurityException) {
                ProviderResult.PermissionRequired
            } catch (error: Exception) {
                ProviderResult.Failure(error)
            }
        }

    // Resolves a single entry by its call-log id. Returns null (not a failure) when no
    // such row exists.
    suspend fun loadCall(callLogId: Long): ProviderResult<CallLogEntry?> =
        withContext(ioDispatcher) {
            if (!hasPermission()) return@withContext ProviderResult.PermissionRequired
            try {
                // A missing row short-circuits to Success(null), so callers can tell an absent
                // call apart from a provider error.
                val entry = queryCall(callLogId) ?: return@withContext ProviderResult.Success(null)
                // enrich takes a list, so the single entry is wrapped in one and the first result
                // is taken back out.
                ProviderResult.Success(contactResolver.enrich(listOf(entry)).first())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: SecurityException) {
                ProviderResult.PermissionRequired
            } catch (error: Exception) {
                ProviderResult.Failure(error)
            }
        }

    // Loads call history across the requested numbers, merged and sorted newest first.
    // Uses the call log's number-filter URI for matching.
    suspend fun loadCallsForNumbers(numbers: List<String>): ProviderResult<List<CallLogEntry>> =
        withContext(ioDispatcher) {
            if (!hasPermission()) return@withContext ProviderResult.PermissionRequired
            try {
                ProviderResult.Success(contactResolver.enrich(queryCallsForNumbers(numbers)))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: SecurityException) {
                ProviderResult.PermissionRequired
            } catch (error: Exception) {
                ProviderResult.Failure(error)
            }
        }

    private fun queryRecentCalls(limit: Int): List<CallLogEntry> {
        // Sort and limit go in a query-argument Bundle so the provider itself returns at most
        // limit rows, newest DATE first; for example, the default limit of 500 yields the 500
        // latest calls.
        val queryArguments = Bundle().apply {
            putStringArray(
                ContentResolver.QUERY_ARG_SORT_COLUMNS,
                arrayOf(CallLog.Calls.DATE)
            )
            putInt(
                ContentResolver.QUERY_ARG_SORT_DIRECTION,
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING
            )
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
        }
        // A null cursor is treated as a provider failure and becomes ProviderResult.Failure in the
        // calling load method.
        val cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, PROJECTION, queryArguments, null)
            ?: throw IllegalStateException("The call log provider returned no cursor")
        // use closes the cursor even if readAll throws.
        return cursor.use(::readAll)
    }

    private fun queryOutgoingCallsSince(cutoffMillis: Long): List<CallLogEntry> {
        // Values are bound through ? placeholders in the same order as the arguments array; for
        // example, cutoffMillis 1000 matches rows with DATE >= 1000 whose TYPE is OUTGOING_TYPE
        // and whose presentation is PRESENTATION_ALLOWED.
        val selection = "${CallLog.Calls.DATE} >= ? AND " +
            "${CallLog.Calls.TYPE} = ? AND " +
            "${CallLog.Calls.NUMBER_PRESENTATION} = ?"
        val arguments = arrayOf(
            cutoffMillis.toString(),
            CallLog.Calls.OUTGOING_TYPE.toString(),
            CallLog.Calls.PRESENTATION_ALLOWED.toString()
        )
        val cursor = contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            PROJECTION,
            selection,
            arguments,
            "${CallLog.Calls.DATE} DESC"
        ) ?: throw IllegalStateException("The call log provider returned no cursor")
        return cursor.use(::readAll)
    }

    private fun queryCall(callLogId: Long): CallLogEntry? {
        // Appending the id to the calls URI addresses the row with that _ID instead of the whole
        // table.
        val entryUri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, callLogId)
        val cursor = contentResolver.query(entryUri, PROJECTION, null, null, null)
            ?: throw IllegalStateException("The call log provider returned no cursor")
        // moveToFirst returns false on an empty cursor, which yields null instead of an exception.
        return cursor.use { current ->
            if (current.moveToFirst()) current.readCurrent() else null
        }
    }

    private fun queryCallsForNumbers(numbers: List<String>): List<CallLogEntry> {
        // Normalises input before querying: for example, [" 555 ", "555", ""] becomes ["555"], so
        // only one query runs; an empty list runs no query and returns an empty list.
        val distinctNumbers = numbers
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Keyed by call-log id so a call matched by more than one requested number appears only
        // once in the result.
        val entriesById = mutableMapOf<Long, CallLogEntry>()
        for (number in distinctNumbers) {
            // Uri.encode keeps characters such as '+' or spaces inside one path segment of the
            // filter URI.
            val uri = Uri.withAppendedPath(CallLog.Calls.CONTENT_FILTER_URI, Uri.encode(number))
            val cursor = contentResolver.query(uri, PROJECTION, null, null, "${CallLog.Calls.DATE} DESC")
                ?: throw IllegalStateException("The call log provider returned no history cursor")
            cursor.use { current ->
                while (current.moveToNext()) {
                    val entry = current.readCurrent()
                    entriesById[entry.id] = entry
                }
            }
        }
        // Each cursor is sorted on its own, so the merged values are re-sorted by timestamp to
        // give a single newest-first list.
        return entriesById.values.sortedByDescending { it.timestampMillis }
    }

    private fun readAll(cursor: Cursor): List<CallLogEntry> {
        // Presized from the row count; the cursor starts before the first row, so moveToNext
        // visits each row once.
        val calls = ArrayList<CallLogEntry>(cursor.count)
        while (cursor.moveToNext()) {
            calls += cursor.readCurrent()
        }
        return calls
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, which the
     * load methods report as Failure; a null NUMBER becomes an empty string while the other text
     * columns stay nullable.
     */
    private fun Cursor.readCurrent(): CallLogEntry = CallLogEntry(
        id = getLong(getColumnIndexOrThrow(CallLog.Calls._ID)),
        number = getString(getColumnIndexOrThrow(CallLog.Calls.NUMBER)).orEmpty(),
        contactName = getString(getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)),
        callType = getInt(getColumnIndexOrThrow(CallLog.Calls.TYPE)),
        timestampMillis = getLong(getColumnIndexOrThrow(CallLog.Calls.DATE)),
        durationSeconds = getLong(getColumnIndexOrThrow(CallLog.Calls.DURATION)),
        phoneAccountId = getString(getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID)),
        numberPresentation = getInt(getColumnIndexOrThrow(CallLog.Calls.NUMBER_PRESENTATION)),
        phoneAccountComponentName = getString(
            getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME)
        ),
        contactPhotoUri = getString(getColumnIndexOrThrow(CallLog.Calls.CACHED_PHOTO_URI)),
        cachedNormalizedNumber = getString(getColumnIndexOrThrow(CallLog.Calls.CACHED_NORMALIZED_NUMBER))
    )

    private companion object {
        // Default cap for recent-call reads when no explicit limit is given.
        const val DEFAULT_RECENT_CALL_LIMIT = 500

        // Every column read in readCurrent must be listed here, otherwise the column lookup throws
        // on the first row.
        val PROJECTION = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.PHONE_ACCOUNT_ID,
            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
            CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.CACHED_PHOTO_URI,
            CallLog.Calls.CACHED_NORMALIZED_NUMBER
        )
    }
}
