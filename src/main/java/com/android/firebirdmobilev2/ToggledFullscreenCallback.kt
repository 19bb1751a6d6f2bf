/*
 * A single-method callback that reports whether fullscreen is now on, so a lambda can implement
 * it.
 */
package com.android.firebirdmobilev2

fun interface ToggledFullscreenCallback {
    fun toggledFullscreen(fullscreen: Boolean)
}
