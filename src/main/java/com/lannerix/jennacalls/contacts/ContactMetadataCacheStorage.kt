/*
 * Persists one snapshot through an AtomicFile in the no-backup files directory, using the codec
 * for the bytes.
 */
package com.lannerix.jennacalls.contacts

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

class ContactMetadataCacheStorage(context: Context) {
    private val atomicFile = AtomicFile(File(context.noBackupFilesDir, FILE_NAME))

    fun read(): ContactMetadataSnapshot? {
        return try {
            atomicFile.openRead().use { input ->
                ContactMetadataCacheCodec.read(input)
            }
        } catch (_: FileNotFoundException) {
            // Only a missing file means there is no cache, while a corrupt file's IOException
            // reaches the caller.
            null
        }
    }

    fun write(snapshot: ContactMetadataSnapshot) {
        var outputStream: FileOutputStream? = null
        try {
            outputStream = atomicFile.startWrite()
            ContactMetadataCacheCodec.write(outputStream, snapshot)
            atomicFile.finishWrite(outputStream)
        } catch (error: Exception) {
            // The partial write is discarded so the previous file stays intact, and the error is
            // rethrown; outputStream is null only when startWrite itself failed.
            outputStream?.let(atomicFile::failWrite)
            throw error
        }
    }

    fun clear() {
        atomicFile.delete()
    }

    private companion object {
        const val FILE_NAME = "contact_metadata_cache"
    }
}
