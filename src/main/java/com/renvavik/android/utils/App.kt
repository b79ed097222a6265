/*
 * Sets the log file path, counts a launch and starts Flurry analytics on create, and exposes the
 * application context statically.
 */
package com.renvavik.android.utils

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.flurry.android.FlurryAgent

class App: MultiDexApplication() {
  init {
    instance = this
  }
  override fun onCreate() {
    super.onCreate()
    AppLog.logFilePath = "${this.filesDir.absolutePath}/log.txt"
    // Each start of the app counts as one launch.
    Prefs(this).onLaunched()
    FlurryAgent.Builder()
      .withLogEnabled(true)
      .build(this, Config.flurryKey)
  }
  companion object {
    private var instance: MultiDexApplication? = null
    fun applicationContext() : Context {
      // Throws if called before the App instance is created.
      return instance!!.applicationContext
    }
  }
}
