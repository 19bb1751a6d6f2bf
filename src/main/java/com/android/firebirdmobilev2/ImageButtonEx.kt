/*
 * Builds a clickable FrameLayout that stacks an icon, a title and a hidden count badge, placing
 * each one only by margins. The mode passed to the constructor decides whether the title sits
 * under the icon or to its right. After that, callers tint the button with setColor, rotate it
 * with adjust and show counts with setBadge. The constructor's to string is kept in link for
 * callers to read.
 */
package com.android.firebirdmobilev2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class ImageButtonEx(
    context: Context,
    imageResId: Int,
    title: String,
    to: String,
    mode: ImageButtonMode,
) : FrameLayout(context) {
    /**
     * Set once from the constructor's to argument. Nothing in this class reads it, so acting on it
     * is left to whoever handles the click.
     */
    val link: String

    private var image: ImageView
    private var text: TextView
    private var badge: TextView

    init {
        this.setBackgroundColor(Color.TRANSPARENT)

        link = to
        isClickable = true
        isFocusable = true

        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }

        // Outer padding is converted to pixels, so the spacing looks the same on every screen
        // density.
        setPadding(dipToPixels(8), dipToPixels(4), dipToPixels(8), dipToPixels(4));

        // The icon is a 20dp square pushed 4dp down, so its bottom edge sits at 24dp. The title
        // margins below are measured against that edge.
        var params = LayoutParams(dipToPixels(20), dipToPixels(20))
        image = ImageView(context).apply {
            setImageResource(imageResId)
            setPadding(0, 0, 0, 0)
            params.apply {
                topMargin = dipToPixels(4)
            }
            layoutParams = params
        }

        text = TextView(context).apply {
            setText(title)
            setPadding(0, 0, 0, 0)
        }

        // In UpDown mode the 26dp top margin puts the title 2dp under the icon's 24dp bottom.
        // Otherwise a 24dp left margin leaves a 4dp gap to the right of the 20dp-wide icon, and
        // the 4dp top margin lines their tops up.
        if (mode == ImageButtonMode.UpDown) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
            // A new params object is needed because the icon still holds the old one. Changing the
            // old one would move the icon as well.
            params = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.apply {
                topMargin = dipToPixels(26)
            }
            text.layoutParams = params
        }
        else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            params = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.apply {
                leftMargin = dipToPixels(24)
                topMargin = dipToPixels(4)
            }
            text.layoutParams = params
        }

        // The badge starts hidden at the top edge, 12dp from the left, so it overlaps the right
        // half of the icon.
        badge = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
            visibility = GONE
            setPadding(dipToPixels(5), 0, dipToPixels(5), 0)
            setBackground(getBadgeBackground())
            params = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.apply {
                leftMargin = dipToPixels(12)
            }
            layoutParams = params
        }

        addView(image)
        addView(text)
        addView(badge)

        // highlight while pressed
        setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.setBackgroundColor(Color.argb(200, 180, 180, 180))
                }
                else -> {
                    v.setBackgroundColor(Color.TRANSPARENT)
                }
            }
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs.
            return@setOnTouchListener false
        }
    }

    fun setColor(hex: String) {
        // parseColor throws IllegalArgumentException on a string it cannot read, and it does so
        // before anything is tinted.
        val col = Color.parseColor(hex)
        image.setColorFilter(col)
        text.setTextColor(col)
    }

    fun adjust(degree: Float) {
        // The rotation target is absolute, so calling adjust(180f) twice leaves the view at 180
        // degrees, not 360.
        this.animate().rotation(degree)
    }

    fun setBadge(num: Int) {
        // Zero or a negative count hides the badge, and 1 to 9 show the digit, so 3 shows "3". A
        // count of 10 or more shows a single dot instead.
        if (num <= 0) {
            badge.visibility = GONE
        }
        else {
            if (num >= 10) {
                badge.text = "."
            }
            else {
                badge.text = num.toString()
            }
            badge.visibility = VISIBLE
        }
    }

    private fun getBadgeBackground(): ShapeDrawable {
        var radius = dipToPixels(8)
        // The eight values are the x and y radii of the four corners, all equal. The null inner
        // arguments make it a solid filled shape.
        val cornerRadii = floatArrayOf(
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            radius.toFloat()
        )
        val r = RoundRectShape(cornerRadii, null, null)
        val drawable = ShapeDrawable(r)
        drawable.paint.setColor(Color.parseColor("#FFFF0000"))
        return drawable
    }

    /**
     * Converts dp to whole pixels and drops the fraction. For example, 4dp at density 2.625 gives
     * 10.5 and returns 10.
     */
    private fun dipToPixels(dip: Int): Int {
        val r = resources
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip.toFloat(),
            r.displayMetrics
        )
        return px.toInt()
    }
}
