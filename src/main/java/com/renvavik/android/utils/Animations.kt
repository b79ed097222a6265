package com.renvavik.android.utils

import android.content.Context

/**
 * How long the download and delete icons take to turn, in milliseconds.
 */
const val iconAnimationDuration: Long = 300L

/**
 * The duration, in milliseconds, that a view animation runs for.
 */
fun anim(ms: Long): Long = ms

@JvmName("animLong")
fun Long.anim(): Long = anim(this)

fun dpToPx(context: Context, dp: Int): Int {
    return (dp * context.resources.displayMetrics.density).toInt()
}
