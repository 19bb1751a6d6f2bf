/*
 * Holds one message entry with its id, title and url.
 */
package com.android.firebirdmobilev2

data class Message(val id: Int, val title: String, val url: String)
