/*
 * Serializable news item whose backticks let the keyword for serve as a property name.
 */
package com.renvavik.android.models

data class WhatsNewEntry(var id:Int,var `for`:String?,var title:String,var url:String? = null) : java.io.Serializable
