/*
 * Lists the ways an incoming call can be answered, pairing each with its stored preference string
 * and a display label.
 */
package com.lannerix.jennacalls.telecom

import androidx.annotation.StringRes
import com.lannerix.jennacalls.R

enum class CallAnswerMethod(
    val preferenceValue: String,
    @StringRes val labelResource: Int
) {
    BUTTONS(preferenceValue = "buttons", labelResource = R.string.answer_style_buttons),
    SWIPE(preferenceValue = "swipe", labelResource = R.string.answer_style_swipe);

    companion object {
        /**
         * A null, missing or unrecognized stored value falls back to BUTTONS.
         */
        fun fromPreferenceValue(value: String?): CallAnswerMethod {
            return entries.firstOrNull { it.preferenceValue == value } ?: BUTTONS
        }
    }
}
