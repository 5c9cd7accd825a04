/*
 * Maps each stored preference string to a fallback avatar choice, its label string resource and an
 * optional avatar style, with NONE carrying no style.
 */
package com.lannerix.jennacalls.ui.avatar

import com.lannerix.jennacalls.R

enum class FallbackAvatarOption(
    val preferenceValue: String,
    val labelResource: Int,
    val avatarStyle: ContactAvatarStyle?
) {
    LORELEI("lorelei", R.string.fallback_avatar_lorelei, ContactAvatarStyle.LORELEI),
    MICAH("micah", R.string.fallback_avatar_micah, ContactAvatarStyle.MICAH),
    THUMBS("thumbs", R.string.fallback_avatar_thumbs, ContactAvatarStyle.THUMBS),
    VOXEL_ART("voxel_art", R.string.fallback_avatar_voxel_art, ContactAvatarStyle.VOXEL_ART),
    CLAY("clay", R.string.fallback_avatar_clay, ContactAvatarStyle.CLAY),
    FUN_EMOJI("fun_emoji", R.string.fallback_avatar_fun_emoji, ContactAvatarStyle.FUN_EMOJI),
    NONE("none", R.string.fallback_avatar_none, null);

    companion object {
        /**
         * Matching is exact, so null, unknown or differently cased values fall back to FUN_EMOJI;
         * for example "Clay" yields FUN_EMOJI, not CLAY.
         */
        fun fromPreferenceValue(value: String?): FallbackAvatarOption {
            return entries.firstOrNull { it.preferenceValue == value } ?: FUN_EMOJI
        }
    }
}
