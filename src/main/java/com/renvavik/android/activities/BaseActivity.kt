package com.renvavik.android.activities

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.renvavik.android.utils.App
import com.renvavik.android.utils.Prefs

/**
 * The base of the app's own activities.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Keeps popups at most one per ten minutes: each shown dialog records its time in Prefs.
     */
    companion object ForegroundHelper {
        private const val dialogTimeout = 10 * 60 * 1000

        fun updateLastDialogShown(context: Context) {
            Prefs(context).setLastDialogShown(System.currentTimeMillis())
        }

        fun getShouldMonitorPopupData(): Boolean {
            return System.currentTimeMillis() - Prefs(App.applicationContext()).getLastDialogShown() > dialogTimeout
        }
    }
}
