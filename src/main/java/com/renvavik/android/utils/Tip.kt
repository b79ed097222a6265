/*
 * Holds a tip's text and an optional link that may be null.
 */
package com.renvavik.android.utils

data class Tip (
    var text: String,
    var url: String?
)
