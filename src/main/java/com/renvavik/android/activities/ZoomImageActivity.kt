/*
 * Shows a full-screen, zoomable view of the bitmap a caller stores in the companion field before
 * starting this activity; PhotoViewAttacher adds pinch and pan to the ImageView, and the close
 * button clears that field and finishes.
 */
package com.renvavik.android.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView

import com.github.chrisbanes.photoview.PhotoViewAttacher
import com.renvavik.android.R

class ZoomImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_zoom_image)

        findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            bitmap = null
            this.finish()
        }

        val image = findViewById<ImageView>(R.id.image)
        bitmap?.let {
            image.setImageBitmap(it)
            PhotoViewAttacher(image)
        }
    }

    companion object {
        var bitmap:Bitmap? = null
    }

}
