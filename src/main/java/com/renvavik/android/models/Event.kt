/*
 * Holds an event's details, decides from its expiry text whether it has expired, and logs its
 * selection to Firebase or Flurry.
 */
package com.renvavik.android.models

import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.renvavik.android.activities.MainActivity
import java.text.SimpleDateFormat
import java.util.Date

data class Event (var name: String,
                  var location: String,
                  var date: String,
                  var url: String,
                  var expiry: String
) {
    val isExpired: Boolean
        get() {
            // The expiry is read as day/month/two-digit year at midnight, so the event counts as
            // expired from the start of that day; unparseable text yields false.
            val dateFormat = SimpleDateFormat("dd/MM/yy")
            try {
                val expiryDate = dateFormat.parse(expiry)
                val now = Date(System.currentTimeMillis())
                if (expiryDate.time < now.time) return true
            } catch (e: Exception) {
            }
            return false
        }

    fun firebaseAnalytics(activity: MainActivity) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, name)
        val analytics = activity.analytics()
        // Nothing is logged when the activity has no analytics instance.
        if (analytics != null) analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }

    fun flurryAnalytics() {
        FlurryAgent.logEvent("SELECT_CALENDAR", hashMapOf("Title" to name))
    }
}
