package com.android.firebirdmobilev2

/**
 * Receives the fullscreen state after it changes.
 */
interface ToggledFullscreenCallback {
    fun toggledFullscreen(fullscreen: Boolean)
}
