package com.android.firebirdmobilev2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.github.kittinunf.fuel.core.FoldableRequestInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.net.URL
import java.time.Duration

/** Runs MainActivity under Robolectric, as Android starts it, against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    open val server = UpdateServer()
    private val toStandIn: FoldableRequestInterceptor = { next ->
        { request ->
            request.url = URL(request.url.toString().replace("https://updates.example", "http://127.0.0.1:${server.port}"))
            next(request)
        }
    }

    @Before
    fun startServer() {
        server.start()
        FuelManager.instance.addRequestInterceptor(toStandIn)
    }

    @After
    fun stopServer() {
        FuelManager.instance.removeRequestInterceptor(toStandIn)
        server.stop()
    }

    /** Starts the app, answers the permission dialog yes and runs the main thread until [done]. */
    fun launch(intent: Intent? = null, done: (MainActivity) -> Boolean = { it.web.url != null }): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        return activity.also { runUntil { done(it) } }
    }

    /** Runs the main thread, its clock 50 ms a step, until [done] holds; fails after 10 s. */
    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    val MainActivity.web: WebView get() = findViewById(R.id._webview)
    val MainActivity.bridge: JsInterface get() = shadowOf(web).getJavascriptInterface("androidjs") as JsInterface
}
