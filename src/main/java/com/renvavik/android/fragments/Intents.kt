package com.renvavik.android.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.renvavik.android.BuildConfig
import com.renvavik.android.utils.Config

/**
 * Opens an email to the contact address with the feedback subject and body filled in.
 */
fun feedBackIntent(activity: Activity) {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, Config.contactUsRecipients)
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, Config.contactUsTitle)
    emailIntent.putExtra(Intent.EXTRA_TEXT, Config.contactUsBody)
    activity.startActivity(Intent.createChooser(emailIntent, "Send Email"))
}

/**
 * Opens the app's page in the store app.
 */
fun rateAppIntent(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)))
}
