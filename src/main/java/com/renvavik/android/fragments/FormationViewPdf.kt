package com.renvavik.android.fragments

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.renvavik.android.R

/**
 * FormationView as drawn on a PDF page: header_text, name_text and img sized for the page.
 */
class FormationViewPdf : RelativeLayout {

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_formation_pdf, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_formation_pdf, this)
    }
}
