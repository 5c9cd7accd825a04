/*
 * Appends text entries to a log in the given directory and rotates the current file into a single
 * previous file once the next write would pass 48 KiB, so at most two files are kept. read() joins
 * them oldest first.
 */
package com.lannerix.jennacalls.diagnostics

import java.io.File

/** Keeps one current and one previous diagnostics file under a fixed byte limit. */
class DiagnosticStore(private val directory: File) {
    fun append(entry: String) {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create diagnostics directory")
        }
        val current = File(directory, CURRENT)
        // The cap counts chars, not bytes: a 5,000-char entry keeps its first 3,000 chars plus the
        // truncation marker.
        val bounded = if (entry.length > MAX_ENTRY_CHARS) {
            entry.take(MAX_ENTRY_CHARS) + "\n[entry truncated]"
        } else {
            entry
        }
        val encoded = "$bounded\n".toByteArray(Charsets.UTF_8)
        // length() is 0 when current.log does not exist yet; any old previous.log is deleted
        // before the rename, so its contents are dropped.
        if (current.length() + encoded.size > MAX_FILE_BYTES) {
            val previous = File(directory, PREVIOUS)
            if (previous.exists() && !previous.delete()) {
                throw IllegalStateException("Cannot rotate diagnostics")
            }
            if (!current.renameTo(previous)) {
                throw IllegalStateException("Cannot rotate diagnostics")
            }
        }
        current.appendBytes(encoded)
    }

    fun read(): String = buildString {
        listOf(PREVIOUS, CURRENT).forEach { name ->
            val file = File(directory, name)
            if (file.exists()) append(file.readText())
        }
    }

    companion object {
        private const val CURRENT = "current.log"
        private const val PREVIOUS = "previous.log"
        const val MAX_FILE_BYTES = 48 * 1024
        const val MAX_ENTRY_CHARS = 3_000
    }
}
