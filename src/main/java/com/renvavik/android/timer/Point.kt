/*
 * Holds one recorded timer point with its lap and elapsed milliseconds.
 */
package com.renvavik.android.timer

data class Point(
    val index: Int,
    val title: String,
    val lapTime: Int,
    val elapsedTime: Int,
    val isEnabled: Boolean
)
