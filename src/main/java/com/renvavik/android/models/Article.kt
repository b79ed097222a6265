/*
 * Logs an article being selected, sending its title to Firebase as the item ID and to Flurry as
 * the "Title" parameter.
 */
package com.renvavik.android.models

import android.os.Bundle

import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.renvavik.android.activities.MainActivity

data class Article(var title : String, var date :String,var content :String, var shortDescription :String) {
    fun firebaseAnalytics(activity: MainActivity) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, title )
        // If analytics() returns null, the event is dropped.
        activity.analytics()?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)
    }
    fun flurryAnalytics() {
        val params = hashMapOf("Title" to title)
        FlurryAgent.logEvent("SELECT_NEWS",params)
    }
}
