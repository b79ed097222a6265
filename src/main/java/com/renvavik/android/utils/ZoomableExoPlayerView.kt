package com.renvavik.android.utils

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.google.android.exoplayer2.ui.PlayerView
import com.renvavik.android.activities.HSExoPlayerDelegate

/**
 * A PlayerView whose picture can be pinch-zoomed and mirrored. A tap is reported to the delegate
 * instead of toggling the controller. The picture is transformed on the video surface, so the
 * layout uses a texture_view surface.
 */
class ZoomableExoPlayerView(context: Context, attrs: AttributeSet) : PlayerView(context, attrs) {

    var delegate: HSExoPlayerDelegate? = null

    private val maxZoom = 4f
    private var zoom = 1f
    private var flipped = false

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            delegate?.touched()
            return true
        }
    })

    // Zooms around the middle of the picture, from 1x (the whole picture) to maxZoom.
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, maxZoom)
            applyTransform()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        return true
    }

    /**
     * The picture is laid out again for the new screen size, so the zoom goes back to 1x. The
     * mirroring stays.
     */
    fun configChanged(newConfig: Configuration) {
        zoom = 1f
        applyTransform()
    }

    /**
     * Mirrors the picture horizontally, or back.
     */
    fun flip() {
        flipped = !flipped
        applyTransform()
    }

    fun mute(muted: Boolean) {
        player?.volume = if (muted) 0f else 1f
    }

    private fun applyTransform() {
        videoSurfaceView?.scaleX = if (flipped) -zoom else zoom
        videoSurfaceView?.scaleY = zoom
    }
}
