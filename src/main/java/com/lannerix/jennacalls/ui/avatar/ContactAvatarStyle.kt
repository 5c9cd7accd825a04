/*
 * Lists the avatar styles. Each pairs a cacheIdentity string, which goes into the hashed cache
 * file name, with a raw resource holding the style definition that the generator parses. Changing
 * a style's identity changes every cache key for that style, so files cached under the old
 * identity are no longer used.
 */
package com.lannerix.jennacalls.ui.avatar

import androidx.annotation.RawRes
import com.lannerix.jennacalls.R

/** Avatar styles, each with a cache identity and a raw style definition. */
enum class ContactAvatarStyle(
    val cacheIdentity: String,
    @param:RawRes val definitionResource: Int,
) {
    LORELEI(
        cacheIdentity = "lorelei-10.2.0",
        definitionResource = R.raw.dicebear_lorelei_10_2_0,
    ),
    MICAH(
        cacheIdentity = "micah-10.4.0",
        definitionResource = R.raw.dicebear_micah_10_4_0,
    ),
    THUMBS(
        cacheIdentity = "thumbs-10.4.0",
        definitionResource = R.raw.dicebear_thumbs_10_4_0,
    ),
    VOXEL_ART(
        cacheIdentity = "voxel-art-10.4.0",
        definitionResource = R.raw.dicebear_voxel_art_10_4_0,
    ),
    CLAY(
        cacheIdentity = "clay-10.4.0",
        definitionResource = R.raw.dicebear_clay_10_4_0,
    ),
    FUN_EMOJI(
        cacheIdentity = "fun-emoji-10.4.0",
        definitionResource = R.raw.dicebear_fun_emoji_10_4_0,
    ),
}
