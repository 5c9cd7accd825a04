/*
 * Builds an SVG data URI by appending the SVG's UTF-8 bytes after a fixed prefix, escaping each
 * byte outside the unreserved set.
 */
package com.solmevia.internal.util

internal object DataUri {
    private const val PREFIX = "data:image/svg+xml;charset=utf-8,"
    private const val UNRESERVED = "-_.!~*'()"

    /** Encodes the SVG as JavaScript's encodeURIComponent does: UTF-8 bytes as upper-case %XX. */
    fun fromSvg(svg: String): String = buildString {
        append(PREFIX)
        for (byte in svg.toByteArray(Charsets.UTF_8)) {
            // Non-ASCII characters span several bytes, and each byte is escaped on its own: é
            // becomes %C3%A9.
            val char = (byte.toInt() and 0xFF).toChar()
            if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in UNRESERVED) {
                append(char)
            } else {
                append('%').append("%02X".format(byte.toInt() and 0xFF))
            }
        }
    }
}
