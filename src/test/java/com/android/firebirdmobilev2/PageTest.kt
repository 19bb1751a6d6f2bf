/*
 * Exercises the page side of MainActivity: the bridge's notifications and badge, the
 * WebViewClient's payment links and SSL errors, and the WebChromeClient's fullscreen video and
 * file chooser. Each test calls these directly after launch and reads the results from Robolectric
 * shadows of notifications, started activities, dialogs and the web view's last evaluated
 * JavaScript.
 */
package com.android.firebirdmobilev2

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.lang.reflect.Proxy

class PageTest : AppTest() {
    /**
     * The texts of all notifications posted to the shadow NotificationManager; cancelAll empties
     * this list.
     */
    private val MainActivity.notifications
        get() = shadowOf(getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }
    /**
     * The second TextView under the last toolbar button; the first one holds the button's title.
     */
    private val MainActivity.badge get() = views(buttons.last()).filterIsInstance<TextView>()[1]

    /**
     * Passes a proxy WebResourceRequest whose every method returns the Uri, so it serves only
     * getUrl; a true answer means the client took the link away from the web view.
     */
    private fun MainActivity.open(url: String) = web.webViewClient.shouldOverrideUrlLoading(web,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)

    @Test
    fun notifyAppPostsEachIdOnceAndKeepsTenIds() {
        val app = launch()
        app.bridge.notifyApp(5, "hello")
        assertEquals(listOf("hello"), app.notifications)
        // Clearing first shows that id 5 is not posted again, rather than just replaced.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.bridge.notifyApp(5, "hello again")
        assertEquals(listOf<String>(), app.notifications)
        // Twelve ids are posted in all, yet the saved notified_ids set keeps exactly 10.
        for (id in 100..110) app.bridge.notifyApp(id, "n$id")
        assertEquals(10, app.getSharedPreferences("user", 0).getStringSet("notified_ids", null)!!.size)
    }

    @Test
    fun notifyPostsEveryTopMessageAndSetsBadge() {
        val app = launch()
        // The toolbar must exist first, since the badge sits on its last button.
        app.bridge.updateToolbar(true, "en")
        app.bridge.notify("""{"count":3,"topMessages":[{"id":1,"title":"one","url":"/m/1"},{"id":2,"title":"two","url":"/m/2"}]}""")
        assertEquals(listOf("one", "two"), app.notifications.sorted())
        assertEquals("3", app.badge.text)
        assertEquals(View.VISIBLE, app.badge.visibility)
        // A count of 0 or -1 hides the badge, and 10 shows a dot in place of the number; shown is
        // null while the badge is not VISIBLE.
        for ((count, shown) in listOf(0 to null, 10 to ".", -1 to null)) {
            app.bridge.notify("""{"count":$count,"topMessages":[]}""")
            assertEquals(shown, app.badge.takeIf { it.visibility == View.VISIBLE }?.text?.toString())
        }
    }

    @Test
    fun paymentLinksOpenOutsideThenWallet() {
        val app = launch()
        // The payment link is started as an activity with the same Uri, and the page is then sent
        // to the wallet deposit route through goto.
        assertTrue(app.open("weixin://wap/pay?prepayid=1"))
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), shadowOf(app).nextStartedActivity.data)
        runUntil { shadowOf(app.web).lastEvaluatedJavascript == "goto('/wallet/deposit')" }
    }

    @Test
    fun paymentLinkWithoutWalletAppOffersInstallOrCancel() {
        val app = launch()
        // With checkActivities on, startActivity throws when no activity takes the intent, as when
        // the wallet app is absent, so the app shows its dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(app.open("alipays://platformapi/startapp?appId=1"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        runUntil { shadowOf(app.web).lastEvaluatedJavascript == "goto('/wallet/deposit')" }
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        val app = launch()
        var cancelled = false
        // The error passed is null, so this holds only if the client cancels without reading it.
        app.web.webViewClient.onReceivedSslError(app.web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun videoGoesFullscreenInLandscapeUntilHidden() {
        val app = launch()
        val chrome = shadowOf(app.web).webChromeClient
        val video = VideoView(app)
        // The VideoView is focused inside a FrameLayout; a plain View is ignored, as the next test
        // shows.
        val custom = FrameLayout(app).apply { addView(video); video.requestFocus() }
        chrome.onShowCustomView(custom, null)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.videoLayout).visibility)
        assertEquals(View.INVISIBLE, app.findViewById<View>(R.id.nonVideoLayout).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.requestedOrientation)
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, app.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The loading view stays up until the video's prepared listener hides it; the client sets
        // that listener, and the test fires it through the shadow.
        val loading = chrome.videoLoadingProgressView!!
        assertEquals(View.VISIBLE, loading.visibility)
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertEquals(View.GONE, loading.visibility)
        chrome.onHideCustomView()
        assertEquals(View.INVISIBLE, app.findViewById<View>(R.id.videoLayout).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.requestedOrientation)
    }

    @Test
    fun customViewThatIsNoFrameLayoutIsIgnored() {
        val app = launch()
        shadowOf(app.web).webChromeClient.onShowCustomView(View(app), null)
        assertEquals(View.INVISIBLE, app.findViewById<View>(R.id.videoLayout).visibility)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.nonVideoLayout).visibility)
    }

    @Test
    fun fileChooserPicksAnImageForThePage() {
        val app = launch()
        val answers = mutableListOf<Array<Uri>?>()
        val chrome = shadowOf(app.web).webChromeClient
        // A cancelled pick with no data still answers the callback, with null.
        chrome.onShowFileChooser(app.web, ValueCallback { answers += it }, null as WebChromeClient.FileChooserParams?)
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers)
        // The second chooser is a GET_CONTENT intent for images, and the picked Uri comes back as
        // a one-element array.
        chrome.onShowFileChooser(app.web, ValueCallback { answers += it }, null as WebChromeClient.FileChooserParams?)
        val chooser = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        assertEquals("image/*", chooser.intent.type)
        val image = Uri.parse("content://media/external/images/1")
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(image))
        assertArrayEquals(arrayOf(image), answers[1])
    }
}
