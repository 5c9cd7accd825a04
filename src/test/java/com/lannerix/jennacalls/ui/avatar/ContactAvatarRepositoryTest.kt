/*
 * Checks that ContactAvatarRepository writes a complete SVG file for each style, returning the
 * same file and content for a repeated seed and different content for another seed, and that it
 * refuses a blank seed.
 */
package com.lannerix.jennacalls.ui.avatar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactAvatarRepositoryTest {
    /**
     * Dispatchers.Unconfined runs the repository's work on the runBlocking thread, so no other
     * thread is waited for.
     */
    private val repository = ContactAvatarRepository(RuntimeEnvironment.getApplication(), Dispatchers.Unconfined)

    @Test
    fun everyStyleGivesAWholeSvgPerSeed() = runBlocking {
        for (style in ContactAvatarStyle.entries) {
            val first = repository.avatarFile("contact:1", style)
            val again = repository.avatarFile("contact:1", style)
            val other = repository.avatarFile("contact:2", style)
            val svg = first.readText()

            assertTrue(style.name, svg.startsWith("<svg") && svg.endsWith("</svg>"))
            assertEquals(first, again)
            assertEquals(svg, again.readText())
            assertNotEquals(style.name, svg, other.readText())
        }
    }

    @Test
    fun aBlankSeedIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            // A seed made only of a space counts as blank.
            runBlocking { repository.avatarFile(" ", ContactAvatarStyle.FUN_EMOJI) }
        }
    }
}
