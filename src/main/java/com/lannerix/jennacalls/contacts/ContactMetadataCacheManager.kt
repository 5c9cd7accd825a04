/*
 * Keeps an in-memory contact metadata cache in step with the device contacts provider and with a
 * stored copy. start runs a one-time initialization: it checks permission, registers a content
 * observer, adopts the stored snapshot if that is newer, and then reads the provider unless it
 * already did so today. Refresh requests from refreshIfNeeded and from the observer are merged
 * into flags under requestLock, so at most one worker coroutine drains them. Initialization, each
 * refresh pass and replaceFromContacts all hold refreshMutex, so they never overlap. Losing
 * contacts permission clears memory, storage and the observer.
 */
package com.lannerix.jennacalls.contacts

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import com.lannerix.jennacalls.data.ProviderResult
import java.time.Clock
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ContactMetadataCacheManager(
    context: Context,
    private val cache: ContactMetadataCache,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private val applicationContext = context.applicationContext
    private val contactsRepository = ContactsRepository(applicationContext, dispatcher)
    private val storage = ContactMetadataCacheStorage(applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val refreshMutex = Mutex()
    private val started = AtomicBoolean(false)
    private val requestLock = Any()
    private val observerLock = Any()

    /**
     * These three flags are read and written only inside synchronized(requestLock).
     */
    private var refreshRequested = false
    private var forceRefreshRequested = false
    private var refreshWorkerRunning = false
    /**
     * Guarded by observerLock.
     */
    private var observerRegistered = false

    fun start() {
        // Only the first call launches initialize. started stays true even if initialization
        // fails, so any later reload comes only through refresh requests.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            try {
                initialize()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Contact metadata cache could not be initialized", error)
            }
        }
    }

    fun refreshIfNeeded() {
        start()
        requestRefresh(force = false)
    }

    /**
     * Stamps the caller-supplied list with today's day under the same mutex and permission gate as
     * provider refreshes.
     */
    suspend fun replaceFromContacts(contacts: List<ContactEntry>) {
        withContext(dispatcher) {
            refreshMutex.withLock {
                if (!contactsRepository.hasPermission()) {
                    clearForPermissionLoss()
                    return@withLock
                }
                ensureObserverRegistered()
                replaceCache(contacts, currentEpochDay())
            }
        }
    }

    private suspend fun initialize() {
        refreshMutex.withLock {
            if (!contactsRepository.hasPermission()) {
                clearForPermissionLoss()
                return@withLock
            }
            ensureObserverRegistered()
            loadStoredSnapshot()
            refreshFromProvider(force = false)
        }
    }

    /**
     * Merges requests instead of queueing them. For example, three onChange calls while the worker
     * runs leave refreshRequested and forceRefreshRequested set, and the worker makes one more
     * forced pass.
     */
    private fun requestRefresh(force: Boolean) {
        val shouldStartWorker = synchronized(requestLock) {
            refreshRequested = true
            if (force) forceRefreshRequested = true
            if (refreshWorkerRunning) {
                false
            } else {
                refreshWorkerRunning = true
                true
            }
        }
        if (!shouldStartWorker) return
        scope.launch {
            runRefreshWorker()
        }
    }

    private suspend fun runRefreshWorker() {
        while (true) {
            // The worker exits only when takeRefreshRequest finds nothing pending and clears
            // refreshWorkerRunning in the same lock. A request arriving after that therefore
            // starts a fresh worker.
            val request = takeRefreshRequest() ?: return
            try {
                refreshMutex.withLock {
                    refreshFromProvider(force = request.force)
                }
            } catch (error: CancellationException) {
                // Lets later requests launch a new worker. Pending flags are left set for it.
                clearRefreshWorkerState()
                throw error
            } catch (error: Exception) {
                // A failed pass is logged and the loop moves on to the next pending request.
                Log.e(LOG_TAG, "Contact metadata refresh failed", error)
            }
        }
    }

    private fun takeRefreshRequest(): RefreshRequest? {
        return synchronized(requestLock) {
            if (!refreshRequested) {
                refreshWorkerRunning = false
                return@synchronized null
            }
            // force is true if any request merged since the last take was forced.
            RefreshRequest(force = forceRefreshRequested).also {
                refreshRequested = false
                forceRefreshRequested = false
            }
        }
    }

    private fun clearRefreshWorkerState() {
        synchronized(requestLock) {
            refreshWorkerRunning = false
        }
    }

    private suspend fun refreshFromProvider(force: Boolean) {
        if (!contactsRepository.hasPermission()) {
            clearForPermissionLoss()
            return
        }
        ensureObserverRegistered()
        val epochDay = currentEpochDay()
        val snapshot = cache.snapshot
        // An unforced refresh is skipped when the snapshot is already dated today. With snapshot
        // day 19800 and today 19800 it returns, and on day 19801 it reloads.
        if (!force && snapshot?.refreshedEpochDay == epochDay) return

        when (val result = contactsRepository.loadContacts()) {
            is ProviderResult.Success -> replaceCache(result.value, epochDay)
            ProviderResult.PermissionRequired -> clearForPermissionLoss()
            is ProviderResult.Failure -> {
                Log.e(LOG_TAG, "Contacts could not be read for metadata cache", result.error)
            }
        }
    }

    /**
     * Read failures and a missing stored snapshot both leave the in-memory cache as it was.
     */
    private fun loadStoredSnapshot() {
        val stored = try {
            storage.read()
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Stored contact metadata could not be read", error)
            return
        } ?: return
        val current = cache.snapshot
        // A stored snapshot replaces memory only if it is strictly newer, so a same-day or fresher
        // in-memory snapshot is kept.
        if (current == null || stored.refreshedEpochDay > current.refreshedEpochDay) {
            cache.replace(stored)
        }
    }

    private fun replaceCache(contacts: List<ContactEntry>, epochDay: Long) {
        val snapshot = ContactMetadataSnapshot(
            refreshedEpochDay = epochDay,
            records = contacts.map { it.toMetadataRecord() }
        )
        val current = cache.snapshot
        // An identical day and record list skips both the memory swap and the storage write.
        if (
            current != null &&
            current.refreshedEpochDay == snapshot.refreshedEpochDay &&
            current.records == snapshot.records
        ) {
            return
        }
        // Memory is updated before storage. If the write fails, memory still holds the new
        // snapshot.
        cache.replace(snapshot)
        try {
            storage.write(snapshot)
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Contact metadata cache could not be stored", error)
        }
    }

    private fun ContactEntry.toMetadataRecord(): ContactMetadataRecord {
        return ContactMetadataRecord(
            contactId = contactId,
            displayName = name?.trim()?.takeIf(String::isNotEmpty),
            number = number,
            normalizedNumber = normalizedNumber,
            photoUri = photoUri
        )
    }

    /**
     * Returns whether the observer is registered. After a SecurityException the flag stays false,
     * so the next call tries again.
     */
    private fun ensureObserverRegistered(): Boolean {
        synchronized(observerLock) {
            if (observerRegistered) return true
            try {
                // notifyForDescendants is true, so a change under any contacts URI triggers
                // onChange.
                applicationContext.contentResolver.registerContentObserver(
                    ContactsContract.AUTHORITY_URI,
                    true,
                    contactsObserver
                )
            } catch (error: SecurityException) {
                Log.e(LOG_TAG, "Contacts observer could not be registered", error)
                return false
            }
            observerRegistered = true
            return true
        }
    }

    private fun clearForPermissionLoss() {
        cache.clear()
        try {
            storage.clear()
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Contact metadata cache could not be cleared", error)
        }
        unregisterObserver()
    }

    private fun unregisterObserver() {
        synchronized(observerLock) {
            if (!observerRegistered) return
            try {
                applicationContext.contentResolver.unregisterContentObserver(contactsObserver)
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Contacts observer could not be unregistered", error)
            }
            // The flag is reset even if unregistering threw, so a later ensureObserverRegistered
            // registers again.
            observerRegistered = false
        }
    }

    private fun currentEpochDay(): Long {
        // The day count follows the clock's time zone, so "today" changes at that zone's midnight.
        return LocalDate.now(clock).toEpochDay()
    }

    /**
     * Callbacks arrive on the main thread. onChange only sets flags and may launch the worker on
     * the dispatcher, so it does no provider work itself.
     */
    private val contactsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            requestRefresh(force = true)
        }
    }

    /**
     * Holds the force flag captured when a request is taken, after the shared flags are reset.
     */
    private data class RefreshRequest(val force: Boolean)

    private companion object {
        const val LOG_TAG = "ContactMetadataCache"
    }
}
