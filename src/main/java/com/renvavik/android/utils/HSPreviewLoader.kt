/*
 * Supplies a seek bar's preview with video frames. The retriever opens videoPath at construction,
 * loadPreview shows the frame at the given position, and onStop releases it, after which
 * loadPreview does nothing.
 */
package com.renvavik.android.utils

import android.widget.ImageView
import com.github.rubensousa.previewseekbar.PreviewLoader
import wseemann.media.FFmpegMediaMetadataRetriever

class HSPreviewLoader(private val imageView: ImageView, private val videoPath: String) : PreviewLoader {
    private var mediaMetadataRetriever: FFmpegMediaMetadataRetriever? = FFmpegMediaMetadataRetriever()

    init {
        mediaMetadataRetriever?.setDataSource(videoPath)
    }

    fun onStop() {
        mediaMetadataRetriever?.release()
        mediaMetadataRetriever = null
    }

    override fun loadPreview(currentPosition: Long, max: Long) {
        // Multiplying by 1000 turns milliseconds into the microseconds getFrameAtTime takes, e.g.
        // 2500 becomes 2,500,000.
        mediaMetadataRetriever?.getFrameAtTime(currentPosition * 1000)?.let { imageView.setImageBitmap(it) }
    }
}
