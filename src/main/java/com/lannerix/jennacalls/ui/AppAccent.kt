/*
 * Lists the selectable accents. Each one pairs the string that AccentPreferences persists with a
 * label string resource and two theme overlay styles, one for light palettes and one for dark.
 * AccentThemedActivity picks one of the two overlays, and fromPreferenceValue maps stored strings
 * back to entries.
 */
package com.lannerix.jennacalls.ui

import androidx.annotation.StringRes
import androidx.annotation.StyleRes

import com.lannerix.jennacalls.R

/**
 * preferenceValue is what gets persisted, so each value must stay unique and unchanged, or earlier
 * saved choices fall back to NEUTRAL.
 */
enum class AppAccent(
    val preferenceValue: String,
    @StringRes val labelResource: Int,
    @StyleRes val themeOverlay: Int,
    @StyleRes val darkThemeOverlay: Int,
) {
    /**
     * NEUTRAL also acts as the default for a missing or unrecognised stored value.
     */
    NEUTRAL(
        preferenceValue = "neutral",
        labelResource = R.string.accent_neutral,
        themeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Neutral,
        darkThemeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Dark_Neutral,
    ),
    BLUE(
        preferenceValue = "blue",
        labelResource = R.string.accent_blue,
        themeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Blue,
        darkThemeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Dark_Blue,
    ),
    PEACH(
        preferenceValue = "peach",
        labelResource = R.string.accent_peach,
        themeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Peach,
        darkThemeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Dark_Peach,
    ),
    CYAN(
        preferenceValue = "cyan",
        labelResource = R.string.accent_cyan,
        themeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Cyan,
        darkThemeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Dark_Cyan,
    ),
    GREEN(
        preferenceValue = "green",
        labelResource = R.string.accent_green,
        themeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Green,
        darkThemeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Dark_Green,
    ),
    YELLOW_ORANGE(
        preferenceValue = "yellow_orange",
        labelResource = R.string.accent_yellow_orange,
        themeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_YellowOrange,
        darkThemeOverlay = R.style.ThemeOverlay_JennaCalls_Accent_Dark_YellowOrange,
    );

    companion object {
        /**
         * Matches by exact string equality. For example "yellow_orange" gives YELLOW_ORANGE, while
         * null, an unknown string or a different case such as "Blue" gives NEUTRAL.
         */
        fun fromPreferenceValue(value: String?): AppAccent {
            return entries.firstOrNull { it.preferenceValue == value } ?: NEUTRAL
        }
    }
}
