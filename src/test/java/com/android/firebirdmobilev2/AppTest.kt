/*
 * Gives every app test a fresh copy of the data folder, an UpdateServer serving it on a loopback
 * port, and a Fuel interceptor that logs each requested URL and sends the update URL to that port
 * instead. The @Before and @After methods add and remove both around each test. Subclasses
 * therefore only call launch, which builds MainActivity, answers its permission request and steps
 * the main looper until a condition holds.
 */
package com.android.firebirdmobilev2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.android.controller.ActivityController
import stubs.UpdateServer
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Runs MainActivity under Robolectric, as Android starts it, against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** A copy of stubs/data for this test to change, and the stand-in serving it. */
    val data: File = Files.createTempDirectory("stub").toFile().also { File("stubs/data").copyRecursively(it) }
    /**
     * A var so a test can stop the server and put a subclass in its place; the interceptor reads
     * server at each request, so it follows the new port.
     */
    var server = UpdateServer(data)
    /** The update server URLs the app asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * URLs are logged before the rewrite, so requests holds the update server's own URLs; only the
     * Constants.updateUrl prefix is replaced, and other hosts pass unchanged.
     */
    private val toStandIn: FoldableRequestInterceptor = { next ->
        { request ->
            requests += request.url.toString()
            request.url = URL(request.url.toString().replace(Constants.updateUrl, "http://127.0.0.1:${server.port}"))
            next(request)
        }
    }

    lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startServer() {
        server.start()
        // Added to the shared FuelManager instance, so stopServer must remove it, or interceptors
        // would pile up across tests.
        FuelManager.instance.addRequestInterceptor(toStandIn)
    }

    @After
    fun stopServer() {
        FuelManager.instance.removeRequestInterceptor(toStandIn)
        server.stop()
    }

    /** Starts the app, answers the permission dialog yes and runs the main thread until [done]. */
    fun launch(intent: Intent? = null, done: (MainActivity) -> Boolean = { it.web.url != null }): MainActivity {
        // setup() runs create, start and resume; after both permissions are granted, the
        // permission result with request code 1 is then delivered by hand.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // Forgets the activities started so far, so nextStartedActivity later sees only what the
        // test itself causes.
        shadowOf(activity).clearNextStartedActivities()
        return activity.also { runUntil { done(it) } }
    }

    /** Runs the main thread, its clock 50 ms a step, until [done] holds; fails after 10 s. */
    fun runUntil(done: () -> Boolean) {
        // The 10 s limit is wall time, while each step moves the looper clock 50 ms; the 5 ms
        // sleep gives the Fuel and server threads real time to answer.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** A view and all views under it, in order. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf()

    /** The texts a view shows, its children's in order. */
    fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    val MainActivity.buttons get() = views(findViewById(R.id._toolbar)).filterIsInstance<ImageButtonEx>()
    val MainActivity.msg: String get() = findViewById<TextView>(R.id._msg).text.toString()
    val MainActivity.web: WebView get() = findViewById(R.id._webview)
    val MainActivity.bridge: JsInterface get() = shadowOf(web).getJavascriptInterface("androidjs") as JsInterface
}
