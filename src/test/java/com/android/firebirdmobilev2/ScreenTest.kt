/*
 * Checks what MainActivity shows: the online home URL plus an intent path, the bridge's startup
 * call and its two toolbars, the button actions, notification taps through onNewIntent, and
 * buttons turning with the accelerometer. showToolbar idles the looper 200 ms after each bridge
 * call so its work has run before the views are read. A white title marks the active button and
 * mint marks the rest.
 */
package com.android.firebirdmobilev2

import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.time.Duration

class ScreenTest : AppTest() {
    private val ImageButtonEx.title get() = texts(this)[0]
    private val ImageButtonEx.color get() = views(this).filterIsInstance<android.widget.TextView>()[0].currentTextColor
    private val mint = Color.parseColor("#acf3d2")

    private fun MainActivity.showToolbar(state: Boolean, lang: String = "en") {
        bridge.updateToolbar(state, lang)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun onlineMainScreenLoadsHomeUrlAndIntentPath() {
        // The server reads settings when each check arrives, so setting them before launch is
        // enough.
        server.settings["useOnline"] = "true"
        server.settings["homeUrl"] = "https://home2.example"
        val app = launch(Intent(Intent.ACTION_MAIN).putExtra("path", "/news"))
        assertEquals("https://home2.example/news", app.web.url)
    }

    @Test
    fun bridgeStartsAppBuildsToolbarsAndGoesFullscreenAndHome() {
        val app = launch()
        app.bridge.apploaded()
        runUntil { shadowOf(app.web).lastEvaluatedJavascript != null }
        // apploaded makes the app run appStart, and the loading view stays up until the first
        // toolbar update.
        assertEquals("appStart({baseUrl:'https://home.example', routerMode:'hash', agentUserName:''})", shadowOf(app.web).lastEvaluatedJavascript)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id._loadingView).visibility)
        app.showToolbar(false, "zh")
        assertEquals(View.GONE, app.findViewById<View>(R.id._loadingView).visibility)
        // State false with zh gives three buttons and a backup domain text; the middle button
        // starts active.
        assertEquals(listOf("刷新", "首页", "我的", "备用域名：site.example"), texts(app.findViewById(R.id._toolbar)))
        assertEquals(listOf(mint, Color.WHITE, mint), app.buttons.map { it.color })
        app.showToolbar(true)
        assertEquals(listOf("刷新", "直播", "投注", "钱包", "客服", "我的"), app.buttons.map { it.title })
        // activateTbItem(2) whitens buttons[3], one place after the index given.
        app.bridge.activateTbItem(2)
        assertEquals(listOf(mint, mint, mint, Color.WHITE, mint, mint), app.buttons.map { it.color })
        app.bridge.fullscreen()
        assertEquals(View.GONE, app.findViewById<View>(R.id._toolbar).visibility)
        app.bridge.gohome("/mine/index")
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id._toolbar).visibility)
        // gohome brings the toolbar back and loads offline.html from myweb in the data dir, with
        // the path as the hash.
        assertEquals("file://${app.applicationInfo.dataDir}/myweb/offline.html#/mine/index", app.web.url)
        app.bridge.openInBrowser("https://site.example/help")
        assertEquals(Uri.parse("https://site.example/help"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun toolbarButtonsReloadOrGoToTheirLink() {
        val app = launch()
        app.showToolbar(false)
        app.buttons[0].performClick()
        assertEquals(1, shadowOf(app.web).reloadInvocations)
        val own = app.web.url
        // On the app's own page, button 2 becomes active and navigates by goto without changing
        // the URL.
        app.buttons[2].performClick()
        assertEquals(Color.WHITE, app.buttons[2].color)
        assertEquals(own, app.web.url)
        assertEquals("goto(\"/mine/index\")", shadowOf(app.web).lastEvaluatedJavascript)
        // Away from the app's page, the home button loads offline.html at the root hash instead of
        // calling goto.
        app.web.loadUrl("https://elsewhere.example/")
        app.buttons[1].performClick()
        assertEquals("file://${app.applicationInfo.dataDir}/myweb/offline.html#/", app.web.url)
    }

    @Test
    fun notificationTapGoesToPathAndHighlightsLastButton() {
        val app = launch()
        app.showToolbar(true)
        // A tap's path reaches the running activity through newIntent; it becomes a goto call and
        // makes the last button active.
        controller.newIntent(Intent().putExtra("path", "/message/7"))
        assertEquals("goto(\"/message/7\")", shadowOf(app.web).lastEvaluatedJavascript)
        assertEquals(Color.WHITE, app.buttons.last().color)
        controller.newIntent(Intent().putExtra("path", "/news/it's"))
        assertEquals("goto(\"/news/it\\u0027s\")", shadowOf(app.web).lastEvaluatedJavascript)
    }

    @Test
    fun sixButtonsTurnWithTheDevice() {
        // The accelerometer is added before launch so the toolbar can register with it.
        val sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val app = launch()
        app.showToolbar(true)
        // The toolbar is shown twice, yet only one listener is registered.
        app.showToolbar(true)
        assertEquals(1, shadowOf(sensors).listeners.size)
        // The device's gravity for each way it is held, and the angle the buttons then take.
        for ((gravity, degree) in listOf(floatArrayOf(-9.8f, 0f, 0f) to -90f, floatArrayOf(9.8f, 0f, 0f) to 90f, floatArrayOf(0f, -9.8f, 0f) to 0f)) {
            // Gravity along -x gives -90, along +x gives 90 and along -y gives 0; the buttons
            // reach the angle later, hence runUntil.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build())
            runUntil { app.buttons.all { it.rotation == degree } }
        }
        // Destroying the activity unregisters the listener.
        controller.pause().stop().destroy()
        assertEquals(0, shadowOf(sensors).listeners.size)
    }
}
