/*
 * Derives avatar cache file names by hashing the cache directory name, the style's cache identity
 * and the seed with SHA-256. A change to any of the three gives a different file name.
 */
package com.lannerix.jennacalls.ui.avatar

import java.security.MessageDigest

internal object ContactAvatarCacheKey {
    /** DiceBear core version and style set version; part of every cache key and the cache directory name. */
    const val CACHE_DIRECTORY: String = "dicebear-core-10.5.0_styles-v2"

    internal fun fileName(
        avatarStyle: ContactAvatarStyle,
        seed: String,
    ): String {
        val material = "$CACHE_DIRECTORY\n${avatarStyle.cacheIdentity}\n$seed"
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        // The 32-byte digest becomes 64 lowercase hex characters plus ".svg".
        return "${digest.toHex()}.svg"
    }

    private fun ByteArray.toHex(): String {
        val output = StringBuilder(size * 2)
        for (byte in this) {
            // Masking maps signed bytes into 0..255, so -1 becomes 255 and is written as "ff".
            val value = byte.toInt() and 0xFF
            output.append("0123456789abcdef"[value ushr 4])
            output.append("0123456789abcdef"[value and 0x0F])
        }
        return output.toString()
    }
}
