package com.renvavik.android.fragments

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.renvavik.android.R

/**
 * One formation of a diagram row: its code (header_text), its name (name_text) and its picture
 * (img).
 */
class FormationView : RelativeLayout {

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_formation, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.view_formation, this)
    }
}
