/*
 * Shows a PDF from the app's assets in a view inflated from activity_help. The file name must be
 * set, through the three-argument constructor or the property, before init runs, because init
 * reads the lateinit fileName.
 */
package com.renvavik.android.fragments

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.renvavik.android.R

class HelpFragment : AppFragment {

    lateinit var fileName: String

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, fileName: String) : super(context) {
        this.fileName = fileName
    }

    override fun init() {
        // The initialized flag makes init run only once, so later calls don't inflate the layout
        // or load the PDF again.
        if (initialized)
            return
        initialized = true
        RelativeLayout.inflate(context, R.layout.activity_help, this)
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        pdfView.fromAsset(fileName)
                .spacing(10)
                .pageFitPolicy(FitPolicy.BOTH)
                .load()
    }
}
