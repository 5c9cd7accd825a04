/*
 * Gives lazy, cached access to the license, creator and source sections of a metadata JSON object.
 */
package com.solmevia.internal.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class Meta(private val data: JsonObject) {

    /**
     * A missing section becomes an empty object, so all of its getters return null.
     */
    val license: MetaLicense by lazy {
        MetaLicense(data["license"]?.jsonObject ?: JsonObject(emptyMap()))
    }

    val creator: MetaCreator by lazy {
        MetaCreator(data["creator"]?.jsonObject ?: JsonObject(emptyMap()))
    }

    val source: MetaSource by lazy {
        MetaSource(data["source"]?.jsonObject ?: JsonObject(emptyMap()))
    }
}
