/*
 * Returns a file holding the SVG avatar for a seed and style, creating it when the cache lacks a
 * complete one. avatarFile runs on the IO dispatcher and first checks the file without locking. It
 * then takes one shared mutex and checks again before writing, so concurrent requests for the same
 * avatar generate it once. Files are written through AtomicFile and count as complete only if
 * their text starts with "<svg" and ends with "</svg>".
 */
package com.lannerix.jennacalls.ui.avatar

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns the on-device cache and keeps generation away from the main thread. */
class ContactAvatarRepository(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val applicationContext = context.applicationContext
    private val generator = ContactAvatarGenerator(applicationContext)
    private val generationMutex = Mutex()

    internal suspend fun avatarFile(seed: String, avatarStyle: ContactAvatarStyle): File {
        // A blank seed is rejected before any IO.
        require(seed.isNotBlank()) { "Avatar seed must not be blank" }
        return withContext(ioDispatcher) {
            val file = File(cacheDirectory(), ContactAvatarCacheKey.fileName(avatarStyle, seed))
            // A complete cached file returns without taking the mutex.
            if (file.isComplete()) return@withContext file

            // One mutex covers every seed and style, so all generations run one at a time.
            generationMutex.withLock {
                // Another coroutine may have finished the same avatar while this one waited.
                if (!file.isComplete()) {
                    file.writeAtomically(generator.generate(seed, avatarStyle))
                }
            }
            file
        }
    }

    private fun cacheDirectory(): File {
        val root = File(applicationContext.cacheDir, "contact-avatars")
        // The versioned subdirectory means a new CACHE_DIRECTORY value starts an empty cache
        // beside the old one.
        val directory = File(root, ContactAvatarCacheKey.CACHE_DIRECTORY)
        if (!directory.isDirectory) {
            directory.mkdirs()
        }
        // The result of mkdirs is ignored; this second check decides, so a directory created by
        // another thread in between also passes.
        if (!directory.isDirectory) {
            throw IOException("Could not create avatar cache directory: $directory")
        }
        return directory
    }

    private fun File.writeAtomically(svg: String) {
        // Only the opening tag is checked here; isComplete also requires the closing tag.
        if (!svg.startsWith("<svg")) {
            throw IOException("DiceBear returned an invalid SVG")
        }
        val atomicFile = AtomicFile(this)
        var stream: FileOutputStream? = null
        try {
            stream = atomicFile.startWrite()
            stream.write(svg.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
        } catch (throwable: Exception) {
            // failWrite drops the partial temporary file, so the target keeps its previous content
            // before the exception is rethrown.
            stream?.let(atomicFile::failWrite)
            throw throwable
        }
    }

    private fun File.isComplete(): Boolean {
        // A missing or empty file fails here without being read.
        if (!isFile || length() == 0L) return false
        return try {
            val content = reader().use { it.readText() }
            content.startsWith("<svg") && content.endsWith("</svg>")
        } catch (_: IOException) {
            // An unreadable file counts as incomplete, so the avatar is generated again.
            false
        }
    }
}
