/*
 * Models a message reply as a count plus a list of top messages. Deserializer lets Fuel turn the
 * response body into this through Gson, which matches JSON keys to property names.
 */
package com.android.firebirdmobilev2

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class MessageResponse(
    val count: Int,
    val topMessages: List<Message>
) {
    class Deserializer: ResponseDeserializable<MessageResponse> {
        override fun deserialize(content: String): MessageResponse {
            return Gson().fromJson(content, MessageResponse::class.java)
        }
    }
}
