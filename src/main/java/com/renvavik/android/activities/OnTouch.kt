package com.renvavik.android.activities

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Runs onTap when a touch ends within the touch slop of where it started. Every touch is
 * consumed, so the view itself does not react (e.g. a text field opens no keyboard).
 */
class OnTouch(val onTap: () -> Unit) : View.OnTouchListener {
    private var downX = 0F
    private var downY = 0F

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                if (Math.abs(event.x - downX) <= slop && Math.abs(event.y - downY) <= slop) {
                    onTap()
                }
            }
        }
        return true
    }
}
