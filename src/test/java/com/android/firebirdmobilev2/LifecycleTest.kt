/*
 * Checks MainActivity's back key and pause/resume handling: two back presses within two seconds
 * finish it, a later second press does not, and resuming after more than a minute away reloads the
 * web view.
 */
package com.android.firebirdmobilev2

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

class LifecycleTest : AppTest() {
    private fun MainActivity.back() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val app = launch()
        app.back()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(app.isFinishing)
        app.back()
        assertTrue(app.isFinishing)
    }

    @Test
    fun backAfterMoreThanTwoSecondsStays() {
        val app = launch()
        app.back()
        // A real sleep, since the two-second window follows the wall clock, not the looper clock.
        Thread.sleep(2100)
        app.back()
        assertFalse(app.isFinishing)
    }

    @Test
    fun pauseStopsTimersAndResumeAfterAMinuteReloads() {
        val app = launch()
        controller.pause()
        assertTrue(shadowOf(app.web).wasOnPauseCalled())
        controller.resume()
        assertEquals(0, shadowOf(app.web).reloadInvocations)
        controller.pause()
        // Sets the private backgroundTime to 61 s ago by reflection, so this resume counts as over
        // a minute away; the earlier quick resume must not reload.
        MainActivity::class.java.getDeclaredField("backgroundTime").apply { isAccessible = true }.set(app, Date(Date().time - 61000))
        controller.resume()
        assertEquals(1, shadowOf(app.web).reloadInvocations)
    }
}
