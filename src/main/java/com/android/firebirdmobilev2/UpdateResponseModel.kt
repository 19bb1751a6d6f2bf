/*
 * Models the update-check reply: version states for app and web, an app url, a web version number,
 * an online flag and a home url. Gson fills it from JSON through Deserializer, and a missing key
 * stays null even though the property types are non-null.
 */
package com.android.firebirdmobilev2

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class UpdateResponseModel(
    val appState: VersionState,
    val appUrl: String,
    val webState: VersionState,
    val webVer: Int,
    val useOnline: Boolean,
    val homeUrl: String
) {
    class Deserializer: ResponseDeserializable<UpdateResponseModel> {
        override fun deserialize(content: String): UpdateResponseModel {
            return Gson().fromJson(content, UpdateResponseModel::class.java)
        }
    }
}
