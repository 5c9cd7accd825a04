/*
 * Turns a seed and a style into SVG text, parsing each style's raw resource definition on first
 * use and reusing the parsed Style afterwards. The repository calls generate only while holding
 * its mutex.
 */
package com.lannerix.jennacalls.ui.avatar

import android.content.Context
import com.solmevia.Avatar
import com.solmevia.Style

class ContactAvatarGenerator(context: Context) {
    /**
     * Resources come from the application context, so the generator keeps no reference to the
     * caller's context.
     */
    private val resources = context.applicationContext.resources
    private val parsedStyles = mutableMapOf<ContactAvatarStyle, Style>()

    /** The first call for each style parses its definition and caches it. */
    fun generate(
        seed: String,
        avatarStyle: ContactAvatarStyle,
    ): String = Avatar(
        style = style(avatarStyle),
        options = mapOf("seed" to seed),
    ).svg

    private fun style(avatarStyle: ContactAvatarStyle): Style =
        parsedStyles.getOrPut(avatarStyle) {
            val definition = resources.openRawResource(avatarStyle.definitionResource)
                .bufferedReader()
                .use { it.readText() }
            Style.parse(definition)
        }
}
