/*
 * Pairs a name, an icon resource id and a link string.
 */
package com.android.firebirdmobilev2

data class TbItem(val name: String, val icon: Int, val link: String)
