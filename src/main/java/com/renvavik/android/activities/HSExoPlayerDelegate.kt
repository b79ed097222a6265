package com.renvavik.android.activities

/**
 * Told by ZoomableExoPlayerView when the video is tapped.
 */
interface HSExoPlayerDelegate {
    fun touched()
}
