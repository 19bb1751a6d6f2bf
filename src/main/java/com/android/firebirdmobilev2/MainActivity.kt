/*
 * Runs a hybrid app whose content lives in a WebView, starting with a permission request, a
 * network check and an update check before the page is shown. The update check's response
 * (_updateResponse) then decides whether a new APK is installed, a zipped offline web bundle is
 * unpacked into the data directory, or the site is loaded online. Page scripts call back through
 * the androidjs interface to build the toolbar, switch pages, post notifications and toggle
 * fullscreen. Toolbar buttons, the orientation listener and navigation all share _tbItems and
 * _updateResponse, so _updateResponse must be set before any navigation runs.
 */
package com.android.firebirdmobilev2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider

import com.github.kittinunf.fuel.httpDownload
import com.github.kittinunf.fuel.httpGet
import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class MainActivity : AppCompatActivity() {


    /**
     * Built in initWebview and kept here because its fullscreen callback and file chooser reach
     * back into this activity.
     */
    private lateinit var webChromeClient: VideoEnabledWebChromeClient
    private var orientationEventListener: OrientationEventListener? = null
    /**
     * Set only by a successful updateCheck; goto_, reload, getSiteUrl and gohomeFromJs read it and
     * would throw if called before that.
     */
    internal lateinit var _updateResponse : UpdateResponseModel
    /**
     * Together with backHitCount, implements the press-back-twice-to-exit window in onKeyUp.
     */
    private var lastHitAt : Long = 0
    private var backHitCount: Int = 0
    /**
     * Suffix for localized string resources in getStringByLang; updateToolbar replaces it with the
     * language sent by the page.
     */
    private var _lang: String = "en"
    /**
     * Chooses which toolbar showMainScreen builds: six vertical buttons when true, three
     * horizontal ones plus a text line when false.
     */
    private var _openBetState: Boolean = false
    /**
     * Buttons in their order on screen, rebuilt by addButtons2Toolbar; index 1 is the default
     * active one and the last one carries the badge.
     */
    private var _tbItems  = arrayOf<ImageButtonEx>()

    /**
     * Request code that ties the image picker started in onShowFileChooser to its result in
     * onActivityResult.
     */
    private val _fileRequestCode = 100
    /**
     * Pending WebView file request; it is answered exactly once in onActivityResult and then
     * cleared.
     */
    private var _filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Time of the last onPause; starts at construction, so the first onResume after launch never
     * triggers a reload.
     */
    private var backgroundTime = Date()

    /**
     * Builds the intent for notifications posted by notifyApp; the launcher category and reset
     * flag bring the existing task forward, and the "path" extra is read later by gotoMain or
     * onNewIntent.
     */
    private val getNotifyIntent4App : (String)->Intent = { url->
        Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            putExtra("path", url)
            component = ComponentName(this@MainActivity, MainActivity::class.java)
        }
    }
    /**
     * Same as getNotifyIntent4App but without the launcher category; used for server messages
     * posted through notify, whose url becomes the "path" extra.
     */
    private val getNotifyIntent : (String)->Intent = { url->
        Intent(Intent.ACTION_MAIN).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            putExtra("path", url)
            component = ComponentName(this@MainActivity, MainActivity::class.java)
        }
    }

    /**
     * Looks up a string resource named code_lang, for example "home_en" when code is "home" and
     * _lang is "en".
     */
    private fun getStringByLang(code: String): String {
        val id:Int = resources.getIdentifier("${code}_$_lang", "string", packageName)
        return getString(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The WebView is configured before the permission and network checks so it is ready when
        // the first URL is loaded.
        initWebview()

        window.setFormat(PixelFormat.TRANSLUCENT)

        // Starts the startup chain: permissions, then networkCheck, then updateCheck, then one of
        // the update or main-screen paths.
        requestPermissionsIfNeed()
    }

    private fun initWebview() {
        val webView = findViewById<WebView>(R.id._webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Every request goes to the network, so online pages always reflect the server; offline
        // content comes from the unpacked bundle instead.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // A fixed 100 percent text zoom keeps the system font-size setting from changing the page
        // layout.
        webView.settings.textZoom = 100
        webView.settings.loadWithOverviewMode = true
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        // Lets pages start media without a tap, which the video playback through
        // VideoEnabledWebChromeClient relies on.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false)

        val loadingView = layoutInflater.inflate(R.layout.video_loading, null)
        val nonVideoLayout = findViewById<ConstraintLayout>(R.id.nonVideoLayout)!!
        val videoLayout = findViewById<RelativeLayout>(R.id.videoLayout)!!
        webChromeClient = object : VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView) {
            // Keeps the WebView's callback and opens an image picker; returning true tells the
            // WebView the request is being handled, and the result arrives in onActivityResult.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                _filePathCallback = filePathCallback

                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.type = "image/*"
                startActivityForResult(i, _fileRequestCode)

                return true
            }
        }

        // Optional: call this to be notified of fullscreen toggle via the webChromeClient (for example: to set the app into landscape orientation when the user presses the full screen toggle button)
        webChromeClient.setOnToggledFullscreen(ToggledFullscreenCallback { isFullscreen ->
            if (isFullscreen) {
                // Entering video fullscreen forces landscape, hides the status and navigation bars
                // with sticky immersive mode and keeps the screen on while the video plays.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                val attrs = window.attributes
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                window.attributes = attrs
                val decorView = window.decorView
                val uiOptions = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                decorView.systemUiVisibility = uiOptions
            } else {
                // Leaving fullscreen goes back to portrait and clears both window flags, so the
                // screen may sleep again.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                val attrs = window.attributes
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                window.attributes = attrs

                val decorView = window.decorView
                val uiOptions = View.SYSTEM_UI_FLAG_VISIBLE
                decorView.systemUiVisibility = uiOptions
            }
        })
        findViewById<WebView>(R.id._webview).webChromeClient = webChromeClient
        findViewById<WebView>(R.id._webview).webViewClient = object : WebViewClient(){
            // Payment links with alipay or weixin schemes are handed to an external app instead of
            // the WebView, and the page is then sent to the wallet deposit route.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                if(url != null) {
                    if (url.startsWith("alipays:")
                            || url.startsWith("alipay")
                            || url.contains("platformapi/startapp")) {
                        // startActivity throws when no app can handle the scheme; the catch then
                        // offers a download page or cancel, and both choices still go to the
                        // wallet page.
                        try {
                            openInBrowser(url)
                            gotoWallet()
                        } catch (e: Exception) {
                            AlertDialog.Builder(this@MainActivity)
                                    .setMessage("未检测到支付宝客户端，请安装后重试。")
                                    .setPositiveButton("立即安装") { dialog, which ->
                                        openInBrowser("https://d.alipay.com")
                                        gotoWallet()
                                    }
                                    .setNeutralButton("取消") { dialog, which ->
                                        gotoWallet()
                                    }
                                    .create()
                                    .show()
                        }
                        // Returning true stops the WebView from trying to load a scheme it cannot
                        // handle itself.
                        return true
                    }
                    else if (url.startsWith("weixin://wap/pay?")) {
                        try {
                            openInBrowser(url)
                            gotoWallet()
                        } catch (e: java.lang.Exception) {
                            AlertDialog.Builder(this@MainActivity)
                                    .setMessage("未检测到微信客户端，请安装后重试。")
                                    .setPositiveButton("立即安装") { dialog, which ->
                                        openInBrowser("https://weixin.qq.com/")
                                        gotoWallet()
                                    }
                                    .setNeutralButton("取消") { dialog, which ->
                                        gotoWallet()
                                    }
                                    .create()
                                    .show()
                        }
                        return true
                    }
                }
                // All other URLs go through the default handling and load inside the WebView.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Any certificate error cancels the load, so pages with invalid certificates are
                // never shown.
                handler?.cancel()
            }
        }
        // Exposes JsInterface to page scripts under the name androidjs.
        findViewById<WebView>(R.id._webview).addJavascriptInterface(JsInterface(this), "androidjs")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picked image is passed to the WebView as a one-element array; cancelling or missing
        // data sends null, which closes the pending WebView request so a later chooser can open.
        if (requestCode == _fileRequestCode && data != null && resultCode == Activity.RESULT_OK) {
            val result = arrayOf(data.data!!)
            _filePathCallback?.onReceiveValue(result)
            _filePathCallback = null
        } else {
            if (requestCode == _fileRequestCode) {
                _filePathCallback?.onReceiveValue(null)
                _filePathCallback = null
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * On Android 6 and later, if either permission is missing, both are requested and networkCheck
     * then runs from onRequestPermissionsResult; otherwise networkCheck runs at once.
     */
    private fun requestPermissionsIfNeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO)

            var shouldCheck = false
            permissions.forEach {
                if (checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                    shouldCheck = true
                    // return@forEach only ends this lambda call, so the other permissions are
                    // still checked; the result is the same because shouldCheck stays true.
                    return@forEach
                }
            }
            if(shouldCheck) {
                requestPermissions(permissions, 1)
                return
            }
        }
        networkCheck()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Continues startup whatever the user granted or denied.
        networkCheck()
    }

    /**
     * Shows an indeterminate spinner and moves on to updateCheck once any active network exists;
     * otherwise it shows a message and checks again every 2000 ms until one appears.
     */
    private fun networkCheck() {
        findViewById<ProgressBar>(R.id._progress).isIndeterminate = true
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE)
        if (manager is ConnectivityManager) {
            val networkInfo = manager.activeNetworkInfo
            if (networkInfo != null) {
                updateCheck()
                return
            }
        }
        findViewById<TextView>(R.id._msg).text = "请您开启数据"
        delay(2000) { networkCheck() }
    }

    /**
     * Asks the update server about this package, app version code and the stored web bundle
     * version, and retries every 3000 ms on any error or empty reply.
     */
    internal fun updateCheck() {
        val ver = getSharedPreferences("user", Context.MODE_PRIVATE).getInt("webVer", 0)
        ("${Constants.updateUrl}/api/v3/app/check?appid=$packageName&appver=${BuildConfig.VERSION_CODE}&webver=$ver")
                .httpGet()
                .responseObject(UpdateResponseModel.Deserializer()) { _, _, result ->
                    val (data, error) = result
                    if (error != null || data == null){
                        findViewById<TextView>(R.id._msg).text = "检查更新失败，正在重试"
                        delay(3000) { updateCheck() }
                        return@responseObject
                    }
                    _updateResponse = data
                    // A required app update takes priority; with no appUrl the APK is downloaded
                    // in-app, otherwise a dialog counts down and opens appUrl in the browser.
                    if (_updateResponse.appState == VersionState.UpdateRequired) {
                        val appUrl = _updateResponse.appUrl
                        if (TextUtils.isEmpty(appUrl)) {
                            downloadApp()
                        } else {
                            val dialog = AlertDialog.Builder(this@MainActivity)
                                    .setMessage("发现新版本，即将前往更新。(10s)")
                                    .setPositiveButton("立即前往") { dialog, which ->
                                        openInBrowser(appUrl)
                                        delay(500){finish()}
                                    }
                                    .create()
                            dialog.show()
                            // The countdown starts at 10 and drops by one each second, so the
                            // tenth tick reaches 0, opens appUrl and returns true, which makes
                            // gotoUpdateSite finish the activity.
                            var second = 10
                            gotoUpdateSite(1000,{
                                second--
                                dialog.setMessage("发现新版本，即将前往更新。($second" + "s)")
                                if (second <= 0) {
                                    openInBrowser(appUrl)
                                    true
                                }
                                else
                                    false
                            })
                        }
                    }
                    else if (!_updateResponse.useOnline && _updateResponse.webState == VersionState.UpdateRequired) {
                        updateWebCache()
                    }
                    else
                        buildMainScreen()
                }
    }

    /**
     * Reschedules job every interval milliseconds until it returns true, then finishes the
     * activity 500 ms later.
     */
    internal fun gotoUpdateSite(interval: Long, job: () -> Boolean) {
        delay(interval){
            if(job()){
                delay(500){ finish() }
            }
            else
                gotoUpdateSite(interval, job)
        }
    }

    internal fun buildMainScreen() {
        gotoMain()
    }

    /**
     * Builds a 56 dp vertical toolbar with a row of three buttons over a small line of localized
     * text, and stops the orientation listener so these buttons stay upright.
     */
    private fun buildToolbarWithoutBet() {
        if (findViewById<LinearLayout>(R.id._toolbar).childCount > 0)
            findViewById<LinearLayout>(R.id._toolbar).removeAllViews()
        findViewById<LinearLayout>(R.id._toolbar).orientation = LinearLayout.VERTICAL
        val lp = findViewById<LinearLayout>(R.id._toolbar).layoutParams
        // The height is set through the layout params so the container resizes before its children
        // are added.
        lp.height = dipToPixels(56)
        findViewById<LinearLayout>(R.id._toolbar).layoutParams = lp
        val toolBar = LinearLayout(this)
        toolBar.orientation = LinearLayout.HORIZONTAL
        addButtons2Toolbar(toolBar, arrayOf(
                TbItem(getStringByLang("refresh"), R.drawable.ic_refresh, "#"),
                TbItem(getStringByLang("home"), R.drawable.ic_home, "/"),
                TbItem(getStringByLang("mine"), R.drawable.ic_mine, "/mine/index")
        ), ImageButtonMode.LeftRight)
        findViewById<LinearLayout>(R.id._toolbar).addView(toolBar)
        val textView: TextView = TextView(this)
        textView.text = getStringByLang("alternate_domains")
        textView.gravity = Gravity.CENTER_HORIZONTAL
        textView.setTextColor(Color.parseColor("#679f82"))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
        findViewById<LinearLayout>(R.id._toolbar).addView(textView)
        if(orientationEventListener != null && orientationEventListener!!.canDetectOrientation())
            orientationEventListener!!.disable()
    }

    /**
     * Builds a 50 dp horizontal toolbar with six buttons and starts the orientation listener that
     * rotates them with the device.
     */
    private fun buildToolbarForBet() {
        if (findViewById<LinearLayout>(R.id._toolbar).childCount > 0)
            findViewById<LinearLayout>(R.id._toolbar).removeAllViews()
        findViewById<LinearLayout>(R.id._toolbar).orientation = LinearLayout.HORIZONTAL
        val lp = findViewById<LinearLayout>(R.id._toolbar).layoutParams
        lp.height = dipToPixels(50)
        findViewById<LinearLayout>(R.id._toolbar).layoutParams = lp
        val items = arrayOf(
                TbItem("刷新", R.drawable.ic_refresh, "#"),
                TbItem("直播", R.drawable.ic_home, "/"),
                TbItem("投注", R.drawable.ic_bet, "/home/sport"),
                TbItem("钱包", R.drawable.ic_wallet, "/wallet/deposit"),
                TbItem("客服", R.drawable.ic_contact, "/contact"),
                TbItem("我的", R.drawable.ic_mine, "/mine/index")
        )
        // Adding straight into _toolbar, without an inner row, makes the six buttons fill the
        // whole bar.
        addButtons2Toolbar(findViewById<LinearLayout>(R.id._toolbar), items, ImageButtonMode.UpDown)

        initOrientationDetector()
    }

    /**
     * Lays buttons out with weighted spacers of 0.5 at both ends and 1 between buttons, so each
     * button sits centered in an equal share of the width; for three buttons the weights are 0.5,
     * 1, 1, 0.5.
     */
    private fun addButtons2Toolbar(toolbar: LinearLayout, data: Array<TbItem>, mode: ImageButtonMode) {
        var spacer = Space(this)
        spacer.layoutParams = LinearLayout.LayoutParams(0, 1, 0.5f)
        toolbar.addView(spacer)
        // Old buttons are dropped so _tbItems holds only the toolbar now on screen.
        _tbItems = arrayOf()
        var i = 0
        data.forEach {
            val btn = ImageButtonEx(this, it.icon, it.name, it.link, mode)
            btn.setColor("#acf3d2")
            btn.setOnClickListener {
                tbItemClicked(btn)
            }
            toolbar.addView(btn)
            _tbItems += btn

            ++i
            // The last spacer gets 0.5 to match the one at the start.
            val w = if (i == data.size) 0.5f else 1f
            spacer = Space(this)
            spacer.layoutParams = LinearLayout.LayoutParams(0, 1, w)
            toolbar.addView(spacer)
        }
        // Index 1 is the home button in both toolbars, so it starts highlighted as the active
        // page.
        _tbItems[1].setColor("#ffffff")
    }

    /**
     * Converts dp to whole pixels with the screen density; 56 dp on a 2.0 density screen gives 112
     * px, and fractions are truncated.
     */
    private fun dipToPixels(dipValue: Int): Int {
        val metrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue.toFloat(), metrics).toInt()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id._webview).onResume()
        // Timers were paused in onPause, and pauseTimers acts on all WebViews in the process, so
        // they must be resumed here.
        findViewById<WebView>(R.id._webview).resumeTimers()

        // Reloads the page when the app was in the background for more than 60000 ms, so long
        // absences show fresh content.
        if(Date().time - backgroundTime.time > 60000)
            findViewById<WebView>(R.id._webview).reload()
    }

    override fun onPause() {
        super.onPause()
        backgroundTime = Date()
        findViewById<WebView>(R.id._webview).onPause()
        findViewById<WebView>(R.id._webview).pauseTimers()
    }

    /**
     * Stops orientation callbacks that would otherwise still reach the toolbar buttons, then
     * releases the WebView.
     */
    override fun onDestroy() {
        super.onDestroy()
        orientationEventListener?.disable()
        findViewById<WebView>(R.id._webview).destroy()
    }


    private fun tbItemClicked(btn: ImageButtonEx) {

        // The "#" link marks the refresh button, which reloads in place and does not change the
        // active highlight.
        if(btn.link == "#") {
            findViewById<WebView>(R.id._webview).reload()
            return
        }
        activateTbItem(btn)
        goto_(btn.link)
    }

    /**
     * Dims every toolbar button to the inactive color, then marks only btn in white.
     */
    private fun activateTbItem(btn: ImageButtonEx) {
        _tbItems.forEach {
            it.setColor("#acf3d2")
        }
        btn.setColor("#ffffff")
    }

    /**
     * Any earlier listener is turned off first, so rebuilding the bet toolbar never leaves two
     * listeners running.
     */
    private fun initOrientationDetector() {
        orientationEventListener?.disable()
        orientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Readings near 0 or 180 degrees keep the buttons upright, near 90 rotate them by
                // -90 and near 270 by 90; values in the gaps change nothing and keep the last
                // rotation. An unknown orientation of -1 falls under 20 and resets to upright.
                if (orientation > 350 || orientation < 20) {
                    adjustScreen(0f)
                } else if (orientation in 71..109) {
                    adjustScreen(-90f)
                } else if (orientation in 161..199) {
                    adjustScreen(0f)
                } else if (orientation in 251..289) {
                    adjustScreen(90f)
                }
            }
        }
        if(orientationEventListener!!.canDetectOrientation())
            orientationEventListener!!.enable()
    }

    /**
     * Hands the rotation to every current toolbar button.
     */
    fun adjustScreen(degree: Float) {
        _tbItems.forEach {
            it.adjust(degree)
        }
    }

    /**
     * Downloads the APK into Download under the app's external files directory, shows percent
     * progress and starts installation 300 ms after a successful download.
     */
    internal fun downloadApp() {
        findViewById<ProgressBar>(R.id._progress).isIndeterminate = false
        findViewById<ProgressBar>(R.id._progress).max = 100
        findViewById<ProgressBar>(R.id._progress).progress = 0
        findViewById<TextView>(R.id._msg).text = "正在下载新版本"

        val path = "${applicationContext.getExternalFilesDir(null)!!.absolutePath}/Download"
        val folder = File(path)
        folder.mkdirs()
        ("${Constants.updateUrl}/api/v3/app/downloadapp?appid=$packageName")
                .httpDownload()
                .destination { _, _ ->
                    File(folder, "app.apk")
                }
                .progress { readBytes, totalBytes ->
                    val progress = readBytes * 100 / totalBytes
                    findViewById<ProgressBar>(R.id._progress).progress = progress.toInt()
                }
                .response { _, _, result ->
                    val (_, error) = result
                    if (error != null) {
                        findViewById<TextView>(R.id._msg).text = "新版本下载失败，请您去官网下载"
                    }
                    else {
                        delay(300) { installApk(path) }
                    }
                }
    }

    /**
     * Opens the system installer for the downloaded APK and finishes this activity; if the file is
     * missing it only shows a message.
     */
    internal fun installApk(filePath: String) {
        val file = File(filePath, "app.apk")
        if (!file.exists()) {
            findViewById<TextView>(R.id._msg).text = "新版本下载失败，请您到官网重新下载"
            return
        }
        var uri = Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // From Android 7 on, the file URI is replaced by a content URI from the FileProvider with
        // authority packageName.fileProvider, and read permission is granted on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
        finish()

    }

    /**
     * Downloads the web bundle zip into a temp file, replaces the myweb folder under the data
     * directory with its contents and records the new web version.
     */
    internal fun updateWebCache() {
        findViewById<ProgressBar>(R.id._progress).isIndeterminate = false
        findViewById<ProgressBar>(R.id._progress).max = 100
        findViewById<ProgressBar>(R.id._progress).progress = 0
        findViewById<TextView>(R.id._msg).text = "正在更新，请稍后"

        var zipFile: File? = null
        ("${Constants.updateUrl}/api/v3/app/downloadweb?appid=$packageName")
                .httpDownload()
                .destination { _, _ ->
                    zipFile = File.createTempFile("temp", ".zip")
                    zipFile!!
                }
                .progress { readBytes, totalBytes ->
                    val progress = readBytes * 100 / totalBytes
                    findViewById<ProgressBar>(R.id._progress).progress = progress.toInt()
                }
                .response { _, _, result ->
                    val (_, error) = result
                    val zF = zipFile
                    // A failed download or a missing temp file shows a message and a retry dialog.
                    if (error != null || zF == null) {
                        findViewById<TextView>(R.id._msg).text = "更新失败，请您重试"
                        showRetryDownloadWeb()
                    }
                    else {
                        // unzip to <dataDir>/myweb/
                        try {
                            val webFolder = File(applicationInfo.dataDir + "/myweb/")
                            // The old bundle is deleted completely first so files removed from the
                            // new bundle do not linger.
                            if (webFolder.exists())
                                webFolder.deleteRecursively()
                            webFolder.mkdir()
                            unzip(zF, webFolder)
                            zF.delete()
                            zipFile = null
                        } catch (e: IOException) {
                            Log.e("unzip", e.message!!)
                            findViewById<TextView>(R.id._msg).text = "更新失败，请您重试"
                            showRetryDownloadWeb()
                            return@response
                        }

                        // The web version is stored only after a successful unzip, so a failed
                        // update is requested again on the next start.
                        val editor = getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                        editor.putInt("webVer", _updateResponse.webVer)
                        editor.apply()
                        buildMainScreen()
                    }
                }
    }

    /**
     * Retry restarts the whole download; the dialog has no cancel button.
     */
    private fun showRetryDownloadWeb() {
        AlertDialog.Builder(this)
                .setMessage("更新下载失败，请您检查网络后并重试。")
                .setPositiveButton("立即重试") { dialog, which ->
                    updateWebCache()
                }
                .create()
                .show()
    }

    /**
     * Opens the page named by the "path" extra of the launch intent, such as one set by a
     * notification, and otherwise the root "/".
     */
    private fun gotoMain() {
        findViewById<TextView>(R.id._msg).text = "马上就好"

        val path = intent?.getStringExtra("path")
        if (path != null && path.length > 0) {
            goto_(path)
        }
        else {
            goto_("/")
        }
    }

    private fun goto_(pathname: String) {
        val url = findViewById<WebView>(R.id._webview).url
        if (url != null) {
            if (!_updateResponse.useOnline && url.startsWith("file:///")
                    || _updateResponse.useOnline && (url.startsWith("https://home.example")
                            || !TextUtils.isEmpty(_updateResponse.homeUrl)
                            && url.startsWith(_updateResponse.homeUrl))) {
                // Gson turns the path into a quoted, escaped JSON string, so "/mine/index" becomes
                // goto("/mine/index").
                findViewById<WebView>(R.id._webview).evaluateJavascript("goto(${Gson().toJson(pathname)})", null)
                return
            }
            else {
                reload(pathname)
                return
            }
        }

        reload(pathname)
    }

    private fun reload(pathname: String) {
        if (_updateResponse.useOnline) {
            val siteUrl = getSiteUrl()
            findViewById<WebView>(R.id._webview).loadUrl("$siteUrl$pathname")
        }
        else {
            findViewById<WebView>(R.id._webview).loadUrl("file://${applicationInfo.dataDir}/myweb/offline.html#${pathname}")
        }
    }

    private fun getSiteUrl() = if (TextUtils.isEmpty(_updateResponse.homeUrl)) "https://home.example" else _updateResponse.homeUrl

    /**
     * Only acts in offline mode; it reloads the local page on the UI thread and leaves fullscreen.
     */
    fun gohomeFromJs(pathname: String) {
        if (_updateResponse.useOnline)
            return

        runOnUiThread {
            reload(pathname)
            exitFullscreen()
        }
    }

    /**
     * The page's index is shifted by one because toolbar button 0 is refresh; with six buttons,
     * indexes 0 to 4 are accepted and select buttons 1 to 5.
     */
    fun activateTbItem(index: Int) {
        runOnUiThread {
            if (index >= 0 && index < _tbItems.size - 1)
                activateTbItem(_tbItems[index + 1])
        }
    }

    /**
     * The 500 ms delay gives the external payment app time to open before the page switches to the
     * deposit route.
     */
    fun gotoWallet() {
        delay(500) { findViewById<WebView>(R.id._webview).evaluateJavascript("goto('/wallet/deposit')", null) }
    }

    /**
     * Throws when no app can handle the URI; shouldOverrideUrlLoading relies on this to show its
     * install dialog.
     */
    fun openInBrowser(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * Posts task to a Handler created on the calling thread's looper, so callers on the UI thread
     * get their task back on the UI thread after ms milliseconds.
     */
    internal fun <T> delay(ms: Long, task: () -> T) {
        Handler().postDelayed({ task() }, ms)
    }

    @Throws(IOException::class, FileNotFoundException::class)
    private fun unzip(zipFile: File, targetDirectory: File) {
        ZipInputStream(BufferedInputStream(zipFile.inputStream())).use { zis ->
            var ze: ZipEntry?
            var count: Int
            val buffer = ByteArray(8192)
            val basePath = targetDirectory.canonicalPath
            while (zis.nextEntry.also { ze = it } != null) {
                var name = ze!!.name.replace("\\", "/")

                val file = File(targetDirectory, name)
                val filePath = file.canonicalPath
                // An entry such as ../a.txt, whose canonical path leaves targetDirectory, throws
                // IOException and ends the extraction, which updateWebCache reports as a failed
                // update.
                if (filePath != basePath && !filePath.startsWith(basePath + File.separator))
                    throw IOException("Entry is outside of the target directory: $name")
                val dir = if (ze!!.isDirectory) file else file.parentFile
                if (!dir.isDirectory && !dir.mkdirs())
                    throw FileNotFoundException("Failed to ensure directory: " +
                            dir.absolutePath)
                // Directory entries only need their folder created, so nothing is written for
                // them.
                if (ze!!.isDirectory)
                    continue
                file.outputStream().use { fout ->
                    while (zis.read(buffer).also { count = it } != -1) {
                        fout.write(buffer, 0, count)
                    }
                }
            }
        }
    }

    /**
     * Starts the page's app with the site URL, hash routing and the agent name, running on the UI
     * thread because WebView calls must be made there.
     */
    fun startApp() {
        runOnUiThread {
            val siteUrl = getSiteUrl()
            findViewById<WebView>(R.id._webview).evaluateJavascript("appStart({baseUrl:'$siteUrl', routerMode:'hash', agentUserName:'${Constants.agentName}'})", null)
        }
    }

    /**
     * The first back press shows a toast and is consumed; a second press within 2000 ms goes to
     * the default handling, and a later one resets the count and is consumed, so the next press
     * counts as first again.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            when (backHitCount) {
                0 -> {
                    backHitCount ++
                    lastHitAt = System.currentTimeMillis()
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
                    return false
                }
                1 -> {
                    if(System.currentTimeMillis() - lastHitAt < 2000)
                        return super.onKeyUp(keyCode, event)
                    backHitCount = 0
                    return false
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The badge always goes on the last toolbar button.
     */
    private fun setBadge(badge: Int) {
        _tbItems[_tbItems.size - 1].setBadge(badge)
    }

    /**
     * Skips ids already notified, keeping at most ten ids in preferences; with ten stored, the
     * first one in list order is dropped so nine remain before the new id is added.
     */
    fun notifyApp(id: Int, msg: String) {
        val pref = getSharedPreferences("user", Context.MODE_PRIVATE)
        var ids = pref?.getStringSet("notified_ids", emptySet())
        val notifiedIds = if (ids == null) arrayListOf<String>() else ArrayList(ids)
        if(notifiedIds.contains(id.toString()))
            return
        if(notifiedIds.size >= 10)
            notifiedIds.subList(0, notifiedIds.size - 9).clear()
        notifiedIds.add(id.toString())
        val editor = pref.edit()
        editor.putStringSet("notified_ids", notifiedIds.toSet())
        editor.apply()
        // The empty url means the notification intent carries an empty path, which onNewIntent
        // ignores, so tapping only brings the app forward.
        addNotification(id, msg, "", getNotifyIntent4App)
    }

    /**
     * On Android 6 and later a notification whose id is already showing is not posted again.
     */
    private fun addNotification(id: Int, msg: String, url: String, makeIntent: (String)->Intent) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val notifications = notificationManager.activeNotifications
            if(notifications?.find{it.id == id} != null)
                return
        }

        val intent = makeIntent(url)
        // Using id as the request code keeps one PendingIntent per notification, and
        // FLAG_UPDATE_CURRENT refreshes its path extra.
        val pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android 8 on, posting needs a channel, so the default channel is created once
            // and reused.
            if (notificationManager.getNotificationChannel("channel_default") == null) {
                val channel = NotificationChannel("channel_default", "消息通知", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }
        }

        val builder =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    Notification.Builder(this, "channel_default")
                else
                    Notification.Builder(this)
        builder.setContentText(msg)
               .setSmallIcon(R.mipmap.ic_launcher)
               .setWhen(System.currentTimeMillis())
               .setContentIntent(pendingIntent)
               .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(id, builder.build())
        }
    }

    /**
     * Posts one notification per top message, each opening its own url, then sets the unread count
     * badge on the UI thread.
     */
    fun notify(json: String) {
        val rsp = MessageResponse.Deserializer().deserialize(json)
        rsp.topMessages.forEach { body ->
            addNotification(body.id, body.title, body.url, getNotifyIntent)
        }
        runOnUiThread {
            setBadge(rsp.count)
        }
    }

    /**
     * Hides the toolbar and status bar for page content; exitFullscreen undoes it.
     */
    fun fullscreen() {
        runOnUiThread {
            findViewById<LinearLayout>(R.id._toolbar).visibility = View.GONE
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            actionBar?.hide()
        }
    }

    /**
     * Stores the mode and language first so showMainScreen builds the matching toolbar on the UI
     * thread.
     */
    fun updateToolbar(state: Boolean, lang: String) {
        _openBetState = state
        _lang = lang
        runOnUiThread {
            showMainScreen()
        }
    }

    private fun showMainScreen() {
        if (_openBetState)
            buildToolbarForBet()
        else
            buildToolbarWithoutBet()
        // The loading view and background stay visible for 200 ms more while the new toolbar is
        // laid out, then the WebView and toolbar are shown.
        delay(200) {
            findViewById<LinearLayout>(R.id._loadingView).visibility = View.GONE
            findViewById<ImageView>(R.id._bgImage).visibility = View.GONE
            findViewById<WebView>(R.id._webview).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id._toolbar).visibility = View.VISIBLE
        }
    }

    private fun exitFullscreen() {
        findViewById<LinearLayout>(R.id._toolbar).visibility = View.VISIBLE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        actionBar?.show()
    }

    /**
     * A notification tap on the running activity navigates to its path and highlights the last
     * toolbar button; an empty path changes nothing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val path = intent?.getStringExtra("path")
        if (path != null && path.length > 0) {
            goto_(path)
            activateTbItem(_tbItems[_tbItems.size - 1])
        }
    }
}
