/*
 * Serializes a contact metadata snapshot to a binary stream and reads it back with strict checks.
 * The stream starts with a magic int, a version int, the refreshed epoch day as a long and a
 * record count int. Each record follows as an int byte length and its bytes: a long contact id and
 * four strings, each written as an int UTF-8 byte length (-1 for null) and then the bytes. Reading
 * rejects a bad header, lengths outside the caps, malformed UTF-8 and trailing bytes with
 * IOException.
 */
package com.lannerix.jennacalls.contacts

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object ContactMetadataCacheCodec {
    private const val MAGIC = 0x484A434D
    private const val VERSION = 1
    private const val NULL_STRING_LENGTH = -1
    /**
     * These caps are checked on both write and read, so anything written can be read back and a
     * corrupt length cannot force a huge allocation.
     */
    private const val MAX_RECORD_COUNT = 100_000
    private const val MAX_STRING_BYTES = 1_048_576
    private const val MAX_RECORD_BYTES = 4_194_368
    private const val MAX_TOTAL_RECORD_BYTES = 67_108_864

    /**
     * The header is written before any record is encoded, so exceeding the total cap throws after
     * part of the stream is already out, and the caller must discard that output.
     */
    fun write(output: OutputStream, snapshot: ContactMetadataSnapshot) {
        validateRecordCount(snapshot.records.size)
        val dataOutput = DataOutputStream(output)
        dataOutput.writeInt(MAGIC)
        dataOutput.writeInt(VERSION)
        dataOutput.writeLong(snapshot.refreshedEpochDay)
        dataOutput.writeInt(snapshot.records.size)

        // This counts only record payload bytes, not the int length prefixes or the header.
        var totalBytes = 0L
        for (record in snapshot.records) {
            val encodedRecord = encodeRecord(record)
            totalBytes += encodedRecord.size
            if (totalBytes > MAX_TOTAL_RECORD_BYTES) {
                throw IOException("Contact metadata cache is too large")
            }
            dataOutput.writeInt(encodedRecord.size)
            dataOutput.write(encodedRecord)
        }
        dataOutput.flush()
    }

    /**
     * Truncated input ends in the EOFException thrown by readInt, readLong or readFully.
     */
    fun read(input: InputStream): ContactMetadataSnapshot {
        val dataInput = DataInputStream(input)
        if (dataInput.readInt() != MAGIC) {
            throw IOException("Invalid contact metadata cache header")
        }
        val version = dataInput.readInt()
        if (version != VERSION) {
            throw IOException("Unsupported contact metadata cache version: $version")
        }

        val refreshedEpochDay = dataInput.readLong()
        val recordCount = dataInput.readInt()
        // The count is checked before the ArrayList is sized, so a corrupt negative or huge count
        // fails here rather than at allocation.
        validateRecordCount(recordCount)

        val records = ArrayList<ContactMetadataRecord>(recordCount)
        var totalBytes = 0L
        repeat(recordCount) { index ->
            val recordLength = dataInput.readInt()
            validateRecordLength(recordLength)
            // The total is added before the record buffer is allocated, so the running sum bounds
            // memory as well as the per-record cap.
            totalBytes += recordLength
            if (totalBytes > MAX_TOTAL_RECORD_BYTES) {
                throw IOException("Contact metadata cache is too large")
            }
            val encodedRecord = ByteArray(recordLength)
            dataInput.readFully(encodedRecord)
            records.add(decodeRecord(encodedRecord, index))
        }
        // One extra read must hit end of stream, and any byte after the last record marks the data
        // as corrupt.
        if (dataInput.read() != -1) {
            throw IOException("Contact metadata cache has trailing data")
        }
        return ContactMetadataSnapshot(refreshedEpochDay, records)
    }

    /**
     * The record is encoded into its own buffer so that its length prefix is known before it is
     * written. For example, an id, a null name, number "555", a null normalized number and a null
     * photo take 8 + 4 + 7 + 4 + 4 = 27 bytes.
     */
    private fun encodeRecord(record: ContactMetadataRecord): ByteArray {
        val buffer = ByteArrayOutputStream()
        val dataOutput = DataOutputStream(buffer)
        dataOutput.writeLong(record.contactId)
        dataOutput.writeNullableString(record.displayName)
        dataOutput.writeRequiredString(record.number)
        dataOutput.writeNullableString(record.normalizedNumber)
        dataOutput.writeNullableString(record.photoUri)
        dataOutput.flush()
        val encodedRecord = buffer.toByteArray()
        validateRecordLength(encodedRecord.size)
        return encodedRecord
    }

    private fun decodeRecord(encodedRecord: ByteArray, recordIndex: Int): ContactMetadataRecord {
        val dataInput = DataInputStream(encodedRecord.inputStream())
        val contactId = dataInput.readLong()
        val displayName = dataInput.readNullableString()
        val number = dataInput.readRequiredString()
        val normalizedNumber = dataInput.readNullableString()
        val photoUri = dataInput.readNullableString()
        // The fields must consume the declared record length exactly, and leftover bytes fail with
        // the record index.
        if (dataInput.read() != -1) {
            throw IOException("Contact metadata record $recordIndex has trailing data")
        }
        return ContactMetadataRecord(
            contactId = contactId,
            displayName = displayName,
            number = number,
            normalizedNumber = normalizedNumber,
            photoUri = photoUri
        )
    }

    /**
     * The length is the UTF-8 byte count, not the character count, so non-ASCII text takes several
     * bytes per character.
     */
    private fun DataOutputStream.writeRequiredString(value: String) {
        val encodedValue = value.toByteArray(StandardCharsets.UTF_8)
        validateStringLength(encodedValue.size)
        writeInt(encodedValue.size)
        write(encodedValue)
    }

    private fun DataOutputStream.writeNullableString(value: String?) {
        if (value == null) {
            writeInt(NULL_STRING_LENGTH)
            return
        }
        writeRequiredString(value)
    }

    /**
     * A null marker fails here because a record's number must be present.
     */
    private fun DataInputStream.readRequiredString(): String {
        val length = readInt()
        if (length == NULL_STRING_LENGTH) {
            throw IOException("Required contact metadata string is null")
        }
        return readStringBytes(length)
    }

    private fun DataInputStream.readNullableString(): String? {
        val length = readInt()
        if (length == NULL_STRING_LENGTH) {
            return null
        }
        return readStringBytes(length)
    }

    /**
     * The length is validated before allocating, so any negative value other than the null marker,
     * or one over the string cap, throws IOException.
     */
    private fun DataInputStream.readStringBytes(length: Int): String {
        validateStringLength(length)
        val bytes = ByteArray(length)
        readFully(bytes)

        // Strict decoder: malformed UTF-8 is rejected instead of replaced.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (error: CharacterCodingException) {
            throw IOException("Contact metadata string is not valid UTF-8", error)
        }
    }

    private fun validateRecordCount(recordCount: Int) {
        if (recordCount !in 0..MAX_RECORD_COUNT) {
            throw IOException("Invalid contact metadata record count: $recordCount")
        }
    }

    private fun validateRecordLength(recordLength: Int) {
        if (recordLength !in 0..MAX_RECORD_BYTES) {
            throw IOException("Invalid contact metadata record length: $recordLength")
        }
    }

    private fun validateStringLength(stringLength: Int) {
        if (stringLength !in 0..MAX_STRING_BYTES) {
            throw IOException("Invalid contact metadata string length: $stringLength")
        }
    }
}
