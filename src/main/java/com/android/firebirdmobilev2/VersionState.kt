/*
 * Gson reads the JSON string "1" as UpdateRequired and turns any other value into null.
 */
package com.android.firebirdmobilev2

import com.google.gson.annotations.SerializedName

enum class VersionState {
    @SerializedName("1")
    UpdateRequired
}
