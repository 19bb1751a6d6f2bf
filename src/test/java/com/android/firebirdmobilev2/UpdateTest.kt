/*
 * Checks MainActivity's startup update flow: permissions and the network wait, the check and its
 * retry, the apk download or the countdown to the app site, and the web package unpacking and
 * retry. Tests steer the flow through server.settings, through files in the copied data folder, or
 * through an UpdateServer subclass with its own webZip.
 */
package com.android.firebirdmobilev2

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UpdateTest : AppTest() {
    /**
     * The check URL as logged before the rewrite; each request adds webver to it.
     */
    private val check = "https://updates.example/api/v3/app/check?appid=com.android.appjindouyun&appver=20190305"

    @Test
    fun startAsksPermissionsThenChecksNetworkEveryTwoSeconds() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // With no active network the app shows its no-data message; the saved network is restored
        // later.
        shadowOf(cm).setActiveNetworkInfo(null)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
            shadowOf(app).lastRequestedPermission.requestedPermissions)
        assertEquals("", app.msg)
        app.onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals("请您开启数据", app.msg)
        shadowOf(cm).setActiveNetworkInfo(network)
        // 1999 ms of looper time plus 300 ms of real time bring no request, so the next network
        // check waits two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        Thread.sleep(300)
        assertEquals(listOf<String>(), requests)
        runUntil { app.web.url != null }
        assertEquals("$check&webver=0", requests[0])
    }

    @Test
    fun updateCheckSendsSavedWebVersionAndRetriesEveryThreeSecondsOnFailure() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putInt("webVer", 7).commit()
        // With the server stopped, the check fails, the retry message shows and the same request
        // is sent again.
        server.stop()
        val app = launch { it.msg.isNotEmpty() }
        assertEquals("检查更新失败，正在重试", app.msg)
        assertEquals(listOf("$check&webver=7"), requests)
        runUntil { requests.size == 2 }
    }

    @Test
    fun appUpdateDownloadsApkAndOpensItThroughFileProvider() {
        // An appVersion above the one the app sends makes the check answer appState 1. The app
        // then downloads app.apk into Download under its external files dir and finishes.
        server.settings["appVersion"] = "20190306"
        val app = launch { it.isFinishing }
        val apk = File(app.getExternalFilesDir(null), "Download/app.apk")
        assertEquals(File(data, "app.apk").readText(), apk.readText())
        // The installer gets a FileProvider content Uri with read permission, since Android
        // forbids sharing file Uris from API 24 on.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.android.appjindouyun.fileProvider", intent.data!!.authority)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun failedAppDownloadAsksForTheWebsite() {
        server.settings["appVersion"] = "20190306"
        // Without app.apk the server handler throws and sends nothing, so the download fails.
        File(data, "app.apk").delete()
        val app = launch { it.msg == "新版本下载失败，请您去官网下载" }
        assertFalse(app.isFinishing)
    }

    @Test
    fun appUpdateWithSiteCountsDownTenSecondsThenOpensIt() {
        server.settings["appVersion"] = "20190306"
        server.settings["appUrl"] = "https://site.example/app"
        // With appUrl set, the app counts down in a dialog instead of downloading.
        val app = launch { ShadowAlertDialog.getLatestDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本，即将前往更新。(10s)", shadowOf(dialog).message)
        // After 9 s the dialog shows 1 s and nothing has started; 1.5 s more opens the site and
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals("发现新版本，即将前往更新。(1s)", shadowOf(dialog).message)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(Uri.parse("https://site.example/app"), shadowOf(app).nextStartedActivity.data)
        assertTrue(app.isFinishing)
    }

    @Test
    fun webPackageIsUnpackedSavedAndShown() {
        val app = launch()
        val myweb = File(app.applicationInfo.dataDir, "myweb")
        // The package is unpacked into myweb under the data dir, webVer is saved, and offline.html
        // loads at the root hash.
        assertEquals(File(data, "web/offline.html").readText(), File(myweb, "offline.html").readText())
        assertEquals(1, app.getSharedPreferences("user", 0).getInt("webVer", 0))
        assertEquals("file://$myweb/offline.html#/", app.web.url)
    }

    @Test
    fun failedWebDownloadOffersRetryThatDownloadsAgain() {
        server.stop()
        // webZip throws, so that exchange gets no answer and the download fails.
        server = object : UpdateServer(data) { override fun webZip() = throw java.io.IOException("no package") }.start()
        val app = launch { ShadowAlertDialog.getLatestDialog() != null }
        assertEquals("更新失败，请您重试", app.msg)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button retries, and a second downloadweb request proves it.
        runUntil { requests.count { "downloadweb" in it } == 2 }
    }

    @Test
    fun webPackageEntryOutsideMywebIsRefused() {
        server.stop()
        server = object : UpdateServer(data) {
            // A single entry whose name climbs out of myweb; the app must not write it there, and
            // it ends at the failure dialog.
            override fun webZip() = ByteArrayOutputStream().also { bytes ->
                ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("../outside.html")); it.write(1) }
            }.toByteArray()
        }.start()
        val app = launch { ShadowAlertDialog.getLatestDialog() != null }
        assertFalse(File(app.applicationInfo.dataDir, "outside.html").exists())
    }

    @Test
    fun webPackageCutShortIsNotSavedAndOffersRetry() {
        server.stop()
        // Only half of the zip bytes are sent; the cut-short archive leaves webVer at 0 and no
        // page loaded.
        server = object : UpdateServer(data) { override fun webZip() = super.webZip().let { it.copyOf(it.size / 2) } }.start()
        val app = launch { ShadowAlertDialog.getLatestDialog() != null }
        assertEquals("更新失败，请您重试", app.msg)
        assertEquals(0, app.getSharedPreferences("user", 0).getInt("webVer", 0))
        assertEquals(null, app.web.url)
    }
}
