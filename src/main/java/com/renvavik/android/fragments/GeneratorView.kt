package com.renvavik.android.fragments

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.renvavik.android.R

/**
 * One side of the generator card: the header, the row of column-style switchers and the jumps
 * list. The template and the result sides are both made of it.
 */
class GeneratorView : RelativeLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun init() {
        inflate(context, R.layout.view_generator, this)
    }
}
