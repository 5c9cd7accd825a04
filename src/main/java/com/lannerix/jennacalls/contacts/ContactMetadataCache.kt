/*
 * Holds the current contact metadata snapshot in memory and signals each change through a revision
 * counter flow. Both replace and clear set the volatile snapshot first and then publish a new
 * revision, so observers that react to a revision can read the snapshot again.
 */
package com.lannerix.jennacalls.contacts

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContactMetadataCache(initialSnapshot: ContactMetadataSnapshot? = null) {
    private val revisionCounter = AtomicLong(0L)
    private val mutableRevisions = MutableStateFlow(0L)

    @Volatile
    private var currentSnapshot: ContactMetadataSnapshot? = initialSnapshot

    val revisions: StateFlow<Long> = mutableRevisions.asStateFlow()

    val snapshot: ContactMetadataSnapshot?
        get() = currentSnapshot

    fun replace(snapshot: ContactMetadataSnapshot) {
        currentSnapshot = snapshot
        publishRevision()
    }

    fun clear() {
        // Clearing an empty cache publishes nothing, while replace always bumps the revision, even
        // when given the same snapshot.
        if (currentSnapshot == null) {
            return
        }
        currentSnapshot = null
        publishRevision()
    }

    fun find(number: String, cachedNormalizedNumber: String?): ContactMetadataRecord? {
        return currentSnapshot?.find(number, cachedNormalizedNumber)
    }

    private fun publishRevision() {
        mutableRevisions.value = revisionCounter.incrementAndGet()
    }
}
