/*
 * Moves a WebView page's HTML5 video into a separate full-screen container and back again. When
 * WebChromeClient hands over a custom view, onShowCustomView hides the normal content, sizes the
 * frame from the display, adds it to the video host and reports true to the optional fullscreen
 * callback. onHideCustomView reverses these steps and reports false. A focused VideoView inside
 * the frame gets this class as its media listener, so preparation hides the loading view and
 * completion leaves full screen.
 */
package com.android.firebirdmobilev2

import android.content.Context
import android.graphics.Point
import android.media.MediaPlayer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.VideoView

open class VideoEnabledWebChromeClient(activityNonVideoView: View, activityVideoView: ViewGroup, loadingView: View) :
    WebChromeClient(),
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private val _activityNonVideoView: View
    private val _activityVideoView: ViewGroup
    private val _loadingView: View
    private var videoViewContainer: FrameLayout? = null
    private var videoViewCallback: CustomViewCallback? = null
    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null
    // Only onShowCustomView sets this and only onHideCustomView clears it, so it marks whether a
    // container is attached.
    private var isVideoFullscreen = false

    override fun onPrepared(mp: MediaPlayer?) {
        _loadingView.visibility = View.GONE
    }

    override fun onCompletion(mp: MediaPlayer?) {
        onHideCustomView()
    }

    // Returning false lets MediaPlayer go on to call onCompletion, which leaves full screen.
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return false
    }

    override fun onHideCustomView() {
        // Without a prior show, or on a repeated hide, this guard skips the teardown and only the
        // super call runs.
        if (isVideoFullscreen) {
            _activityVideoView.visibility = View.INVISIBLE
            _activityVideoView.removeView(videoViewContainer)
            _activityNonVideoView.visibility = View.VISIBLE
            isVideoFullscreen = false
            videoViewContainer = null
            videoViewCallback = null
            if (toggledFullscreenCallback != null) {
                toggledFullscreenCallback!!.toggledFullscreen(false)
            }
        }
        super.onHideCustomView()
    }

    override fun getVideoLoadingProgressView(): View {
        // Made visible here, the loading view stays shown until onPrepared hides it once playback
        // is ready.
        _loadingView.visibility = View.VISIBLE
        return _loadingView
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A view that is not a FrameLayout changes no state, and its callback is not kept.
        if (view is FrameLayout) {
            isVideoFullscreen = true
            videoViewContainer = view
            videoViewCallback = callback
            (view.focusedChild as? VideoView)?.apply {
                setOnPreparedListener(this@VideoEnabledWebChromeClient)
                setOnCompletionListener(this@VideoEnabledWebChromeClient)
                setOnErrorListener(this@VideoEnabledWebChromeClient)
            }
            _activityNonVideoView.visibility = View.INVISIBLE
            val context = _activityNonVideoView.context
            val size = getDisplaySize(context)
            val params = FrameLayout.LayoutParams(size.y, size.x)
            params.gravity = Gravity.BOTTOM
            videoViewContainer!!.layoutParams = params
            _activityVideoView.addView(videoViewContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            _activityVideoView.visibility = View.VISIBLE
            if (toggledFullscreenCallback != null) {
                toggledFullscreenCallback!!.toggledFullscreen(true)
            }
        }
    }

    // Open so subclasses can supply other sizes. getRealSize measures the full display, including
    // areas used by system bars.
    open fun getDisplaySize(ctx: Context): Point {
        val w = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = w.defaultDisplay
        val point = Point()
        d.getRealSize(point)
        return point
    }

    // Passing null stops notifications, since show and hide both check for null before calling.
    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback?) {
        toggledFullscreenCallback = callback
    }

    init {
        _activityNonVideoView = activityNonVideoView
        _activityVideoView = activityVideoView
        _loadingView = loadingView
    }
}
