package com.renvavik.android.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class CustomImageSwitcher : FrameLayout {

    private var curImageNumber: Int = 0
    private var imagesIdArray: ArrayList<Int>? = null
    private var img: ImageView? = null

    val imageNumber: Int
        get() {  return curImageNumber
        }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    /**
     * Before setImages has run, img is null and only the counter is reset; after setImages with an
     * empty list, there is no image to show.
     */
    fun reset() {
        curImageNumber = 0
        imagesIdArray?.firstOrNull()?.let { img?.setImageResource(it) }
    }

    /**
     * Each call adds another ImageView to this layout and restarts at the first image.
     */
    fun setImages(imagesIdArray: ArrayList<Int>) {
        img = ImageView(context)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        img?.layoutParams = (params)
        img?.scaleType = (ImageView.ScaleType.CENTER)

        addView(img as View)
        curImageNumber = 0
        this.imagesIdArray = imagesIdArray

        if(imagesIdArray.size > 0) {
            img?. setImageResource(imagesIdArray[curImageNumber])
        }

        // each tap shows the next image, wrapping around to the first
        setOnClickListener {
            curImageNumber += 1
            // The counter wraps, so with three images the taps show 0, 1, 2, 0. An empty list
            // keeps it at 0 with nothing to show.
            if(curImageNumber >= imagesIdArray.size) {
                curImageNumber = 0
            }
            if(imagesIdArray.size > 0) img?.setImageResource(imagesIdArray[curImageNumber])

        }
    }
}
