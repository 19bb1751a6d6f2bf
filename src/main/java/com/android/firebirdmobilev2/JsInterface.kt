/*
 * Exposes a fixed set of methods to JavaScript in a WebView, and each one forwards its arguments
 * unchanged to the matching MainActivity method. The activity is held through a WeakReference so
 * this bridge does not keep it alive. Once the activity is collected, every call quietly does
 * nothing. WebView runs these methods on its own background thread, not on the main thread.
 */
package com.android.firebirdmobilev2

import android.webkit.JavascriptInterface

import java.lang.ref.WeakReference

class JsInterface(activity: MainActivity) {

    private var _ctx: WeakReference<MainActivity> = WeakReference(activity)

    @JavascriptInterface
    fun ok() {}

    @JavascriptInterface
    fun apploaded() {
        _ctx.get()?.startApp()
    }

    @JavascriptInterface
    fun openInBrowser(url: String) {
        _ctx.get()?.openInBrowser(url)
    }

    @JavascriptInterface
    fun gohome(pathname: String) {
        _ctx.get()?.gohomeFromJs(pathname)
    }

    @JavascriptInterface
    fun activateTbItem(index: Int) {
        _ctx.get()?.activateTbItem(index)
    }

    @JavascriptInterface
    fun notifyApp(id: Int, body: String) {
        _ctx.get()?.notifyApp(id, body)
    }

    @JavascriptInterface
    fun notify(json: String) {
        _ctx.get()?.notify(json)
    }

    @JavascriptInterface
    fun fullscreen() {
        _ctx.get()?.fullscreen()
    }

    @JavascriptInterface
    fun updateToolbar(state: Boolean, lang: String) {
        _ctx.get()?.updateToolbar(state, lang)
    }
}
