package com.renvavik.android.activities

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState

/**
 * Reports each finished scroll gesture to onScroll: true when the list scrolled down (the content
 * moved up), false when it scrolled up.
 */
class ScrollViewCallback(private val onScroll: (Boolean) -> Unit) : ObservableScrollViewCallbacks {

    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
    }

    override fun onDownMotionEvent() {
    }

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {
        if (scrollState == ScrollState.UP) {
            onScroll(true)
        } else if (scrollState == ScrollState.DOWN) {
            onScroll(false)
        }
    }
}
