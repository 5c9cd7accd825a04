/*
 * Checks ContactMetadataCacheCodec on in-memory streams. A snapshot written and then read back
 * must come out equal, null fields included. Streams with bytes added, removed or altered must
 * make `read` throw IOException instead of returning a snapshot.
 */
package com.lannerix.jennacalls.contacts

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ContactMetadataCacheCodecTest {
    /**
     * The second record leaves its name, second number and photo null, so the round trip must keep
     * nulls distinct from values.
     */
    private val records = listOf(
        ContactMetadataRecord(1, "Ann", "+15550901", "+15550901", "content://photo/1"),
        ContactMetadataRecord(2, null, "555 0902", null, null),
    )

    private fun encoded(): ByteArray =
        ByteArrayOutputStream().also { ContactMetadataCacheCodec.write(it, ContactMetadataSnapshot(20_000, records)) }.toByteArray()

    @Test
    fun aSnapshotReadsBackWithItsNullFields() {
        val snapshot = ContactMetadataCacheCodec.read(ByteArrayInputStream(encoded()))
        assertEquals(20_000, snapshot.refreshedEpochDay)
        assertEquals(records, snapshot.records)
        assertEquals("Ann", snapshot.find("+15550901", null)?.displayName)
    }

    @Test
    fun corruptFilesAreRefused() {
        val bytes = encoded()
        // A single extra trailing byte is enough for the read to be refused.
        assertThrows(IOException::class.java) { ContactMetadataCacheCodec.read(ByteArrayInputStream(bytes + 0)) }
        // Cutting the last three bytes must also fail, not yield a partial snapshot.
        assertThrows(IOException::class.java) { ContactMetadataCacheCodec.read(ByteArrayInputStream(bytes.copyOf(bytes.size - 3))) }
        // The array is altered in place after the two checks above, which each worked on their own
        // copies.
        bytes[0] = 0
        assertThrows(IOException::class.java) { ContactMetadataCacheCodec.read(ByteArrayInputStream(bytes)) }
    }
}
