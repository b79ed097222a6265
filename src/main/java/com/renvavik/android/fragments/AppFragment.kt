/*
 * Base for screens built as RelativeLayouts rather than framework fragments: subclasses override
 * init and resume and call helpers that reach the hosting MainActivity. A view-owned Handler holds
 * delayed work; startTimeoutTimer queues a callback for 30 seconds later and stopTimer cancels
 * everything queued, so the arrival of content must stop the timer.
 */
package com.renvavik.android.fragments

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.renvavik.android.activities.MainActivity

open class AppFragment : RelativeLayout {
    var initialized = false
    var lastUpdateTime = 0L
    var viewHandler = Handler()
    var parentFragment: AppFragment? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    open fun init() { }

    fun startTimeoutTimer(body: () -> Unit) {
        viewHandler.postDelayed({ body() }, 30000)
    }

    open fun resume() { }

    fun setLastUpdateTime() {
        // Whole seconds since the epoch, from milliseconds divided by 1000.
        lastUpdateTime = System.currentTimeMillis() / 1000
    }

    fun updateNeeded(): Boolean {
        return true
    }

    fun activity() = context as AppCompatActivity

    fun stopTimer() = viewHandler.removeCallbacksAndMessages(null)

    /**
     * These hard casts throw ClassCastException unless the host is MainActivity; the as? helpers
     * below do nothing in that case.
     */
    fun getScrollCallback() = (activity() as MainActivity).scrollViewCallback

    fun setTitle(title: String) {
        (activity() as MainActivity).title?.text = title
    }

    fun hideControls() {
        (activity() as MainActivity).hideControls()
    }

    fun showControls() {
        (activity() as MainActivity).showControls()
    }

    fun showBack(black:Boolean = false) {
        (activity() as? MainActivity)?.showBack(black)
    }

    fun hideBack() {
        (activity() as? MainActivity)?.hideBack()
        (activity() as? MainActivity)?.hideToolbar()
    }

    fun main() = (activity() as? MainActivity)
}
