/*
 * Prints rather than asserts: it launches the app, plays the page's first bridge calls and prints
 * the message, URL, last JavaScript, toolbar texts and myweb files. It then stops the server and
 * launches again to show the failure message.
 */
package com.android.firebirdmobilev2

import android.view.View
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start: `mvn -B test -Dtest=Start`. Runs the app against the update server stand-in, plays the
 * page's first bridge calls as offline.html makes them and prints what the screen shows.
 */
class Start : AppTest() {
    @Test
    fun run() {
        println("update server stand-in on http://127.0.0.1:${server.port}")
        val app = launch()
        app.bridge.apploaded()
        app.bridge.updateToolbar(false, "zh")
        runUntil { app.web.visibility == View.VISIBLE }
        println("message:   ${app.msg}")
        println("web view:  ${app.web.url}")
        println("ran:       ${shadowOf(app.web).lastEvaluatedJavascript}")
        println("toolbar:   ${texts(app.findViewById(R.id._toolbar))}")
        println("myweb/:    ${java.io.File(app.applicationInfo.dataDir, "myweb").list()?.toList()}")
        server.stop()
        // Waits for a message, not a URL, since the check now fails.
        val again = launch { it.msg.isNotEmpty() }
        println("stand-in stopped, message: ${again.msg}")
    }
}
