/*
 * Holds user profile fields, each a nullable string, such as email and name.
 */
package com.renvavik.android.utils

data class User(
    var email: String?,
    var name: String?,
    var dropZone: String?,
    var gender: String?,
    var zip: String?,
    var date: String?,
    var app: String?
)
